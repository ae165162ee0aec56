/*
 * Runs one adapter's signal collection as a suspending block. It looks the adapter up on the
 * collector by the entry's key, calls it with that entry's config, the request, the format and the
 * size, and stores the result back on the collector's signal map under the same key.
 */
package app.nativeads

import ads_mobile_sdk.AdFormatInfo
import ads_mobile_sdk.AdapterConfig
import ads_mobile_sdk.SignalCollector

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

/** Asks the adapter that [entry] names for its signals and leaves them on the collector under that name. */
class AdapterSignalTask(
    private val collector: SignalCollector,
    private val entry: Map.Entry<String, AdapterConfig>,
    private val request: BaseRequest,
    private val configs: Map<String, AdapterConfig>,
    private val format: AdFormatInfo,
    private val size: AdSize,
    continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // A key with no adapter on the collector fails the block with IllegalStateException, and
        // nothing is stored.
        val adapter = collector.adapters[entry.key] ?: throw IllegalStateException("No adapter named ${entry.key}")
        // An exception from collectSignals leaves the block as it is, so no signal is stored for
        // that key.
        collector.signals[entry.key] = adapter.collectSignals(entry.value, request, format, size)
        return Unit
    }
}
