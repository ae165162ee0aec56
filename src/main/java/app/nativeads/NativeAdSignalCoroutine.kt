package app.nativeads

import ads_mobile_sdk.ao
import ads_mobile_sdk.av0
import ads_mobile_sdk.fw0
import ads_mobile_sdk.hh3
import ads_mobile_sdk.mv0
import ads_mobile_sdk.ou0
import ads_mobile_sdk.qp0
import ads_mobile_sdk.rg3
import ads_mobile_sdk.tu0
import ads_mobile_sdk.uw0
import ads_mobile_sdk.ux2
import ads_mobile_sdk.vv1
import ads_mobile_sdk.xh3

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import js.PropagatedException

import kotlin.jvm.internal.Ref

import l9.e2_2

import store.CachedValue
import store.StoreWriter
import store.VersionedStore

suspend fun qp0.collectSignals(signals: vv1, asset: String, policyEnabled: Boolean) {
  val it = this
  val eventName = fw0.CUI_NAME_NATIVE_AD_HANDLE_MEDIA_VIEW_READY
  val jsAdData =
    JsonObject().apply {
      add("ad", it.g)
      add("asset_view_signal", signals.a)
      add("ad_view_signal", signals.b)
      add("scroll_view_signal", signals.c)
      add("lock_screen_signal", signals.d)
      add("screen", signals.e)
      addProperty("view_signals", asset)
      addProperty("policy_validator_enabled", policyEnabled)
      // placement_id is added only when the flag is on and the stored id is positive, so zero or
      // negative ids are never sent.
      if (it.z.a(ao.`a$7`, "gads:enable_placement_id:enabled", java.lang.Boolean.TRUE) as Boolean &&
          it.D.a.get() > 0L
      ) {
        addProperty("placement_id", it.D.a.get())
      }
    }
  // The span comes from the global tracer when one is set, otherwise from this ad's own tracer.
  val span: rg3 =
    if (hh3.b().a != null) {
      hh3.a(eventName, emptyList(), true)
    } else {
      ux2.a(it.n, eventName, emptyList(), it.o)
    }
  span.use { _ ->
    try {
      val jsBundle =
        it.q.evaluate("google.afma.nativeAds.handleNativeAdSignalsLogging", jsAdData.toString())
      if (jsBundle is av0) {
        xh3.a(jsBundle, false)
      }
    } catch (e: Throwable) {
      // Record the failure on the span and map it to the SDK's exception types.
      span.b(e)
      // PropagatedException is rethrown unchanged, before span.a, so it is not recorded a second
      // time or rewrapped.
      if (e is PropagatedException) {
        throw e
      }
      span.a(e)
      if (e is e2_2) {
        throw uw0(e)
      }
      // A CancellationException is wrapped in ou0 rather than rethrown as is, so callers see it as
      // an SDK error.
      if (e is CancellationException) {
        throw ou0(e)
      }
      if (e is mv0) {
        throw e
      }
      // Any other failure is wrapped in tu0, so only mv0 and PropagatedException escape unwrapped.
      throw tu0(e)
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
