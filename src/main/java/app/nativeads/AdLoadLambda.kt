/*
 * Packs five suspend blocks into one class: the constructor fixes kind and load() runs the
 * matching block. Each block casts the untyped slots back to the types its constructor stored, so
 * a kind only works with the slot layout that goes with it. The config and token blocks return the
 * fetched Outcome and store a successful value into RequestEnvironment under that field's mutex.
 * Signal collection starts one async task per adapter config and waits for all of them, while the
 * data blocks read, recover or transform ValueStore contents.
 */
package app.nativeads

import ads_mobile_sdk.ActiveTrace
import ads_mobile_sdk.AdFormatInfo
import ads_mobile_sdk.AdapterConfig
import ads_mobile_sdk.CancelledFailure
import ads_mobile_sdk.CuiName
import ads_mobile_sdk.FailureOutcome
import ads_mobile_sdk.FailureReporter
import ads_mobile_sdk.LoaderConfig
import ads_mobile_sdk.RequestEnvironment
import ads_mobile_sdk.SdkFailure
import ads_mobile_sdk.SignalCollector
import ads_mobile_sdk.SuccessOutcome
import ads_mobile_sdk.TimeoutFailure
import ads_mobile_sdk.TraceAttributes
import ads_mobile_sdk.TraceEvents
import ads_mobile_sdk.TraceLinks
import ads_mobile_sdk.TraceOptions
import ads_mobile_sdk.TraceSettings
import ads_mobile_sdk.TraceSpan
import ads_mobile_sdk.UnexpectedFailure

import android.os.SystemClock

import app.dispatch.Outcome
import app.dispatch.RethrownException
import app.tasks.GuardedTask

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.gson.JsonArray

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * What each slot means depends on kind; the public constructors set the kind to match their
 * layout, except the RequestEnvironment one.
 */
class AdLoadLambda private constructor(
    private val kind: Int,
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?
) {
    constructor(collector: SignalCollector, request: BaseRequest, format: AdFormatInfo, size: AdSize) :
        this(2, collector, request, format, size)

    /**
     * Pass 1 for loadConfig or 3 for fetchToken; both read only slot0.
     */
    constructor(environment: RequestEnvironment, kind: Int) : this(kind, environment, null, null, null)

    constructor(store: ValueStore, callerContext: CoroutineContext, transform: suspend (Any?) -> Any?) :
        this(4, store, callerContext, transform, null)

    constructor(dataRef: Ref.ObjectRef<Any?>, store: ValueStore, versionRef: Ref.IntRef) :
        this(0, dataRef, store, versionRef, null)

    // The kind selects the block: 0 reads or recovers stored data, 1 loads the config,
    // 2 collects adapter signals, 3 fetches the token, any other kind updates stored data.
    suspend fun load(): Any? = when (kind) {
        0 -> readOrRecover()
        1 -> loadConfig()
        2 -> collectSignals()
        3 -> fetchToken()
        else -> updateData()
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun readOrRecover(): Any? {
        val dataRef = slot0 as Ref.ObjectRef<Any?>
        val store = slot1 as ValueStore
        val versionRef = slot2 as Ref.IntRef
        try {
            dataRef.element = store.readData()
            versionRef.element = store.versionCounter.getVersion()
        } catch (e: StoreReadException) {
            // When the read fails, whatever dataRef already holds is written back as the data, and
            // the version that writeData returns is recorded.
            versionRef.element = store.writeData(dataRef.element, true)
        }
        return Unit
    }

    private suspend fun loadConfig(): Any? {
        val environment = slot0 as RequestEnvironment
        val outcome: Outcome = environment.configFetcher.fetch()
        // A failed fetch is returned as it is and leaves environment.config unchanged.
        if (outcome !is SuccessOutcome) {
            return outcome
        }
        environment.configMutex.withLock {
            environment.config = outcome.value as LoaderConfig
        }
        return outcome
    }

    private suspend fun collectSignals(): Any? {
        val collector = slot0 as SignalCollector
        val request = slot1 as BaseRequest
        val format = slot2 as AdFormatInfo
        val size = slot3 as AdSize
        val recursiveConfig: JsonArray? = collector.parentConfig.current?.recursiveSignalCollectionConfig
        val configs: Map<String, AdapterConfig>
        if (recursiveConfig != null) {
            // Adapter configs come from the parent ad's config instead of the server.
            val collected = LinkedHashMap<String, AdapterConfig>()
            for (element in recursiveConfig) {
                val entry = element.asJsonObject
                val adapters = entry.getAsJsonArray("rtb_adapters")
                // Only the first name in rtb_adapters is used; an entry with no names gives an
                // empty string and is skipped below.
                val adapterName: String = if (adapters != null && adapters.size() > 0) {
                    adapters.first().asString
                } else {
                    ""
                }
                if (adapterName.isEmpty()) {
                    continue
                }
                val builder = AdapterConfig.newBuilder()
                builder.setAdapterClassName(adapterName)
                builder.setFromParentConfig(true)
                builder.setRecursiveCollection(true)
                val data = entry.get("data")?.asJsonObject
                if (data != null) {
                    for ((key, value) in data.entrySet()) {
                        builder.putServerParameters(key, value.asString)
                    }
                }
                // A repeated adapter name overwrites the earlier entry but keeps its position, so
                // two entries for adapter A give one config built from the second entry's data.
                collected[adapterName] = builder.build()
            }
            configs = collected
        } else {
            configs = collector.adapterConfigSource.fetchConfigs(request.adUnitId, format.name)
        }
        // One shared Job is the parent of every task.
        val job = Job()
        val tasks = ArrayList<Deferred<*>>(configs.size)
        for (entry in configs.entries) {
            val task = AdapterSignalTask(collector, entry, request, configs, format, size, null, 1)
            tasks.add(collector.scope.async(job, block = GuardedTask(task, null, 1)))
        }
        // With no configs the list is empty and this returns at once.
        tasks.awaitAll()
        return Unit
    }

    private suspend fun fetchToken(): Any? {
        val environment = slot0 as RequestEnvironment
        val tracer = environment.tracer
        val name = CuiName.CUI_NAME_GET_TRUSTLESS_TOKEN
        val attributes = emptyMap<String, Any?>()
        val options = TraceOptions(TraceSettings(), TraceAttributes(), TraceLinks(), TraceEvents())
        // Nest under the active trace when there is one.
        val span: TraceSpan = if (ActiveTrace.current().parentSpan != null) {
            ActiveTrace.startChildSpan(name, attributes, true)
        } else {
            tracer.startSpan(name, attributes, options)
        }
        // The use extension closes the span whether the block returns or throws.
        val outcome: Outcome = span.use {
            try {
                val result: Outcome = environment.tokenFetcher.get().fetch()
                // A failure is reported but still returned, so the caller sees it below.
                if (result is FailureOutcome) {
                    FailureReporter.report(result, false)
                }
                result
            } catch (e: Throwable) {
                span.recordException(e)
                if (e is RethrownException) {
                    throw e
                }
                span.markFailed(e)
                if (e is TimeoutCancellationException) {
                    throw TimeoutFailure(e)
                }
                if (e is CancellationException) {
                    throw CancelledFailure(e)
                }
                if (e is SdkFailure) {
                    throw e
                }
                throw UnexpectedFailure(e)
            }
        }
        if (outcome !is SuccessOutcome) {
            return outcome
        }
        environment.tokenMutex.withLock {
            environment.token = outcome.value as String
            // Stored on the monotonic clock since boot, so 5000 ms becomes a 5-second duration
            // that wall-clock changes don't affect.
            environment.tokenTime = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        }
        return outcome
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun updateData(): Any? {
        val store = slot0 as ValueStore
        val callerContext = slot1 as CoroutineContext
        val transform = slot2 as suspend (Any?) -> Any?
        val current = store.readState(true)
        // The transform runs in the caller's context, not the store's.
        val newData = withContext(callerContext) { transform(current.value) }
        // The hash taken at read time detects in-place mutation of the cached value.
        if ((current.value?.hashCode() ?: 0) != current.valueHash) {
            throw IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.")
        }
        // If the transform returns an equal value, nothing is written, but the value is still
        // returned.
        if (current.value != newData) {
            store.writeData(newData, true)
        }
        return newData
    }
}
