// Stand-in for the ads SDK's banner views, sessions, event dispatch, measurement holder, ads config
// and task tracker. The SDK is not rebuilt: these hold and pass on what the project's code hands
// them.
package ads_mobile_sdk

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize

import java.util.function.Supplier

import kotlinx.coroutines.CoroutineScope

/** The banner's root view: it holds the banner's view and the size it was given. */
class fv2(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null

    fun a(size: AdSize) {
        adSize = size
    }
}

class BannerCallback {
    var released = false

    fun `a$3`() {
        released = true
    }
}

class ResponseInfo(val adapterClassName: String)

/** A loaded banner: [m] its view, [n] its callback, [l] its size. */
class td1(val m: View, val responseInfo: ResponseInfo, private val size: AdSize) {
    var n: BannerCallback? = null

    fun l() = size
}

/** A value that may not be set yet. */
class LateValue(var value: Any?) {
    fun a(message: String): Any = value ?: throw IllegalStateException(message)
}

/** The banner loader: [d] its root view, [t] the banner that it shows. */
class uo2(private val root: fv2, val t: LateValue) {
    fun d() = root
}

object xu0 {
    fun c(message: String, error: Throwable?) {
        Log.w("Ads", message, error)
    }
}

class hg0

/** A session that remembers the bridge, scope and request that started it. */
class sy0 {
    var bridge: Any? = null
    var scope: CoroutineScope? = null
    var request: hg0? = null
}

class wl(val f: CoroutineScope)

class aa0(val V: Supplier<*>)

class yb3(val f: CoroutineScope)

class pe0(val c0: Supplier<*>)

enum class ym0 { REWARD, CLICK, IMPRESSION }

fun interface AdEventListener {
    fun onAdEvent(event: ym0, extras: Bundle, adId: String)
}

/** Delivers ad events to its listener. */
class bn0(private val listener: AdEventListener) {
    companion object {
        fun a(dispatcher: bn0, event: ym0, extras: Bundle, adId: String) = dispatcher.listener.onAdEvent(event, extras, adId)
    }
}

class wm0(val b: bn0)

class AdSource(val q: Bundle)

class wr3(val a: bn0, val e: AdSource)

class xk(val a: Context)

/** The ads config: the certificates configured for release and test builds, or "". */
class l7_2(private val releaseCertificate: String = "", private val testCertificate: String = "") {
    fun I() = releaseCertificate

    fun t() = testCertificate
}

/** Tracks pending task sources under the lock [f]. */
class u13 {
    val f = Any()
    val e = HashSet<TaskCompletionSource<*>>()
}
