// Stand-in for the ads SDK's request environment, signal collector and adapter configs. The SDK is
// not rebuilt: the fetchers, adapters, request and JS engine are handed in by the caller, and these
// classes pass them what the project's code gives.
package ads_mobile_sdk

import app.dispatch.Outcome

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.gson.JsonArray
import com.google.gson.JsonElement

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Supplier

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

fun interface OutcomeFetcher {
    suspend fun fetch(): Outcome
}

class LoaderConfig

class RequestEnvironment(val configFetcher: OutcomeFetcher, val tokenFetcher: Supplier<OutcomeFetcher>, val tracer: Tracer) {
    val configMutex = Mutex()
    var config: LoaderConfig? = null
    val tokenMutex = Mutex()
    var token: String? = null
    var tokenTime: Duration? = null
}

class AdFormatInfo(val name: String)

data class AdapterConfig(
    val adapterClassName: String,
    val fromParentConfig: Boolean,
    val recursiveCollection: Boolean,
    val serverParameters: Map<String, String>,
) {
    class Builder {
        private var adapterClassName = ""
        private var fromParentConfig = false
        private var recursiveCollection = false
        private val serverParameters = LinkedHashMap<String, String>()

        fun setAdapterClassName(value: String) = apply { adapterClassName = value }

        fun setFromParentConfig(value: Boolean) = apply { fromParentConfig = value }

        fun setRecursiveCollection(value: Boolean) = apply { recursiveCollection = value }

        fun putServerParameters(key: String, value: String) = apply { serverParameters[key] = value }

        fun build() = AdapterConfig(adapterClassName, fromParentConfig, recursiveCollection, serverParameters.toMap())
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AdConfig(val recursiveSignalCollectionConfig: JsonArray?)

class ParentConfig(val current: AdConfig?)

fun interface AdapterConfigSource {
    fun fetchConfigs(adUnitId: String, formatName: String): Map<String, AdapterConfig>
}

fun interface SignalAdapter {
    suspend fun collectSignals(config: AdapterConfig, request: BaseRequest, format: AdFormatInfo, size: AdSize): String
}

/** Collects the adapters' signals, by adapter name, in [scope]. */
class SignalCollector(
    val parentConfig: ParentConfig,
    val adapterConfigSource: AdapterConfigSource,
    val scope: CoroutineScope,
    val adapters: Map<String, SignalAdapter>,
) {
    val signals = ConcurrentHashMap<String, String>()
}

/** The fields of one ad request call, set before the request is sent. */
class AdRequestCall {
    var a: Any? = null
    var c: String? = null
    var b_3 = ""
    var f = false
}

class CuiCounter(val a: AdRequestCall)

/** An ad request: [a] sends its call through the sender that the caller handed in. */
class on2(val e: Tracer, val f: Any?, val g: String, val h: BaseRequest?, private val sender: suspend (AdRequestCall) -> Outcome) {
    val c_3 = CuiCounter(AdRequestCall())

    suspend fun a(): Outcome = sender(c_3.a)
}

/** Pictures stored by URL. */
class cy0 {
    val pictures = ArrayList<String>()
}

object bq1 {
    fun a(store: cy0, url: String, source: String) {
        store.pictures.add(url)
    }
}

/** The ad log service: it keeps the signals that it is handed. */
class q63 {
    val logged = ArrayList<Any>()

    fun a(signals: Any) {
        logged.add(signals)
    }
}

class vv1(val a: JsonElement, val b: JsonElement, val c: JsonElement, val d: JsonElement, val e: JsonElement)

/** Flag sources. */
object ao {
    val `a$7` = "gads"
}

/** Flag values by name, with the caller's default for an unset flag. */
class FlagStore(private val values: Map<String, Any>) {
    fun a(source: String, name: String, default: Any): Any = values[name] ?: default
}

class PlacementId(val a: AtomicLong)

/** The ad's JavaScript engine: the caller hands in what runs the named function. */
class JsEngine(private val runner: suspend (String, String) -> Any?) {
    suspend fun evaluate(function: String, json: String): Any? = runner(function, json)
}

/** A native ad, as the signals logging sees it. */
class qp0(val g: JsonElement, val z: FlagStore, val D: PlacementId, val n: Tracer, val o: Any?, val q: JsEngine)
