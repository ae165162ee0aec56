package app.nativeads

import ads_mobile_sdk.ActiveTrace
import ads_mobile_sdk.CancelledFailure
import ads_mobile_sdk.CuiName
import ads_mobile_sdk.FailureOutcome
import ads_mobile_sdk.FailureReporter
import ads_mobile_sdk.SdkFailure
import ads_mobile_sdk.TimeoutFailure
import ads_mobile_sdk.TraceSpan
import ads_mobile_sdk.UnexpectedFailure
import ads_mobile_sdk.ao
import ads_mobile_sdk.qp0
import ads_mobile_sdk.ux2
import ads_mobile_sdk.vv1

import app.dispatch.RethrownException

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.TimeoutCancellationException

import store.CachedValue
import store.StoreWriter
import store.VersionedStore

suspend fun qp0.collectSignals(signals: vv1, asset: String, policyEnabled: Boolean) {
  val ad = this
  val eventName = CuiName.CUI_NAME_NATIVE_AD_HANDLE_MEDIA_VIEW_READY
  val jsAdData =
    JsonObject().apply {
      add("ad", ad.g)
      add("asset_view_signal", signals.a)
      add("ad_view_signal", signals.b)
      add("scroll_view_signal", signals.c)
      add("lock_screen_signal", signals.d)
      add("screen", signals.e)
      addProperty("view_signals", asset)
      addProperty("policy_validator_enabled", policyEnabled)
      // placement_id is added only when the flag is on and the stored id is positive, so zero or
      // negative ids are never sent.
      if (ad.z.a(ao.`a$7`, "gads:enable_placement_id:enabled", java.lang.Boolean.TRUE) as Boolean &&
          ad.D.a.get() > 0L
      ) {
        addProperty("placement_id", ad.D.a.get())
      }
    }
  // The span comes from the global tracer when one is set, otherwise from this ad's own tracer.
  val span: TraceSpan =
    if (ActiveTrace.current().parentSpan != null) {
      ActiveTrace.startChildSpan(eventName, emptyMap(), true)
    } else {
      ux2.a(ad.n, eventName, emptyList(), ad.o)
    }
  span.use { _ ->
    try {
      val jsBundle =
        ad.q.evaluate("google.afma.nativeAds.handleNativeAdSignalsLogging", jsAdData.toString())
      if (jsBundle is FailureOutcome) {
        FailureReporter.report(jsBundle, false)
      }
    } catch (e: Throwable) {
      // Record the failure on the span and map it to the SDK's exception types.
      span.recordException(e)
      // RethrownException is rethrown unchanged, before span.markFailed, so it is not recorded a second
      // time or rewrapped.
      if (e is RethrownException) {
        throw e
      }
      span.markFailed(e)
      if (e is TimeoutCancellationException) {
        throw TimeoutFailure(e)
      }
      // A CancellationException is wrapped in CancelledFailure rather than rethrown as is, so callers
      // see it as an SDK error.
      if (e is CancellationException) {
        throw CancelledFailure(e)
      }
      if (e is SdkFailure) {
        throw e
      }
      // Any other failure is wrapped in UnexpectedFailure, so only SdkFailure and RethrownException
      // escape unwrapped.
      throw UnexpectedFailure(e)
    }
  }
}

// Takes the next version, writes the data and, if asked, refreshes the cached copy.
suspend fun StoreWriter.awaitAndReport(
  version: Ref.IntRef,
  store: VersionedStore,
  data: Any?,
  updateCache: Boolean,
) {
  // The version is taken before the write, so the cached entry carries the same number the write
  // was made under.
  version.element = store.versionCounter().incrementAndGet()
  write(data)
  if (updateCache) {
    // A null value is cached with hash 0.
    store.cache.update(CachedValue(data, data?.hashCode() ?: 0, version.element))
  }
}
