// Stand-in for the share plugin's method call: its dispatcher, and the start of the share.
package n

import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineDispatcher

class i2_2(val context: Context, val e: CoroutineDispatcher) {
    companion object {
        fun b(call: i2_2, intent: Intent) =
            call.context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
