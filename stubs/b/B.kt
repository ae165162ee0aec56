// Stand-in for the ads SDK's logger, listeners and session starter.
package b

import ads_mobile_sdk.hg0
import ads_mobile_sdk.sy0

import android.util.Log

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest

import kotlinx.coroutines.CoroutineScope

object d_2 {
    fun t(prefix: String, name: String, suffix: String, error: Throwable?) {
        Log.d("Ads", prefix + name + suffix, error)
    }
}

fun interface ue {
    fun a(request: BaseRequest)
}

fun interface j {
    fun a(eventName: String)
}

/** Starts a session with the bridge, its scope and the request. */
object r9 {
    fun a(bridge: Any, session: sy0, scope: CoroutineScope, request: hg0) {
        session.bridge = bridge
        session.scope = scope
        session.request = request
    }
}
