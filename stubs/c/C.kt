// Stand-in for the ad services measurement API: a manager only for an app that holds the
// attribution permission; it keeps the clicks that it registers.
package c

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.InputEvent

class MeasurementClient {
    val registered = ArrayList<Pair<Uri, InputEvent>>()

    suspend fun e(uri: Uri, event: InputEvent) {
        require(uri.scheme == "https") { "Attribution source must be https: $uri" }
        registered.add(uri to event)
    }
}

object b_2 {
    fun M(context: Context): MeasurementClient? =
        if (context.checkSelfPermission("android.permission.ACCESS_ADSERVICES_ATTRIBUTION") == PackageManager.PERMISSION_GRANTED) {
            MeasurementClient()
        } else {
            null
        }
}
