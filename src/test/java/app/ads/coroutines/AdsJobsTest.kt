/*
 * Exercises the SDK's coroutine task bodies under Robolectric. Most tests go through the run
 * helper, which builds an AdsSuspendContinuation for an integer task id with three arguments, and
 * the rest call AdLoadLambda's load directly. Results are checked through state recorded by the
 * fakes, the shared seen list, the tracer's spans, FailureReporter.reported and Robolectric's
 * shadow log. checkMapping throws each kind of error from inside a task body, then checks which
 * exception leaves and what the newest span records.
 */
package app.ads.coroutines

import ads_mobile_sdk.ActiveTrace
import ads_mobile_sdk.AdConfig
import ads_mobile_sdk.AdFormatInfo
import ads_mobile_sdk.AdSource
import ads_mobile_sdk.AdapterConfig
import ads_mobile_sdk.BannerCallback
import ads_mobile_sdk.CancelledFailure
import ads_mobile_sdk.CuiName
import ads_mobile_sdk.FailureOutcome
import ads_mobile_sdk.FailureReporter
import ads_mobile_sdk.FlagStore
import ads_mobile_sdk.JsEngine
import ads_mobile_sdk.LateValue
import ads_mobile_sdk.LoaderConfig
import ads_mobile_sdk.OutcomeFetcher
import ads_mobile_sdk.ParentConfig
import ads_mobile_sdk.PlacementId
import ads_mobile_sdk.RequestEnvironment
import ads_mobile_sdk.ResponseInfo
import ads_mobile_sdk.SdkFailure
import ads_mobile_sdk.SignalCollector
import ads_mobile_sdk.SuccessOutcome
import ads_mobile_sdk.TimeoutFailure
import ads_mobile_sdk.TraceSpan
import ads_mobile_sdk.Tracer
import ads_mobile_sdk.UnexpectedFailure
import ads_mobile_sdk.aa0
import ads_mobile_sdk.bn0
import ads_mobile_sdk.cy0
import ads_mobile_sdk.fv2
import ads_mobile_sdk.hg0
import ads_mobile_sdk.on2
import ads_mobile_sdk.pe0
import ads_mobile_sdk.q63
import ads_mobile_sdk.qp0
import ads_mobile_sdk.sy0
import ads_mobile_sdk.td1
import ads_mobile_sdk.uo2
import ads_mobile_sdk.vv1
import ads_mobile_sdk.wl
import ads_mobile_sdk.wm0
import ads_mobile_sdk.wr3
import ads_mobile_sdk.xk
import ads_mobile_sdk.yb3
import ads_mobile_sdk.ym0

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import app.dispatch.Outcome
import app.dispatch.RethrownException
import app.nativeads.AdLoadLambda
import app.nativeads.collectSignals

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.android.libraries.ads.mobile.sdk.internal.signals.Signals
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.function.Supplier

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the application, the package-manager and log shadows, and the
 * started-activity record that these tests read.
 */
@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tracer = Tracer()
    /**
     * Fake callbacks append to this list, and later assertions read it by index, so the order of
     * appends within one test matters.
     */
    private val seen = ArrayList<Any?>()
    /**
     * One motion event reused as the click input; the assertions compare it only by identity.
     */
    private val click = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0)

    /**
     * Invokes the continuation for taskId on the calling thread through runBlocking and returns
     * whatever the task returns. scope defaults to null for tasks that are given none.
     */
    private fun run(taskId: Int, first: Any?, second: Any?, third: Any?, scope: Any? = null) =
        runBlocking { AdsSuspendContinuation(taskId, first, second, third).invoke(scope) }

    /** Each thrown error must leave as the SDK's mapping says, recorded on the span (and marked failed unless rethrown). */
    private fun checkMapping(span: () -> TraceSpan, body: suspend (Throwable) -> Any?) {
        // Produces a real timeout exception by letting withTimeout(1) cut off a 1000 ms delay.
        // That exception is also a CancellationException, so together with the plain cancellation
        // case it shows the mapping tells the two apart.
        val timeout = runCatching { runBlocking { withTimeout(1) { delay(1000) } } }.exceptionOrNull()!!
        // Expected mapping: a RethrownException keeps its class, a timeout leaves as
        // TimeoutFailure, a plain cancellation as CancelledFailure, an SdkFailure as SdkFailure,
        // and an IOException as UnexpectedFailure.
        val cases = mapOf(
            RethrownException("r") to RethrownException::class, timeout to TimeoutFailure::class,
            CancellationException("c") to CancelledFailure::class, SdkFailure(null) to SdkFailure::class,
            IOException("x") to UnexpectedFailure::class,
        )
        // body must open a new span on every call, because span() is read after each case and must
        // show only that case's error.
        for ((error, mapped) in cases) {
            // Only the class of whatever leaves runBlocking is compared, not its message or cause.
            assertEquals(mapped, assertThrows(Throwable::class.java) { runBlocking { body(error) } }::class)
            // The span records the original error, not the exception it was mapped to.
            assertEquals(listOf(error), span().exceptions)
            // A rethrown error leaves the span's failure null; in every other case the failure is
            // the original error.
            assertEquals(if (error is RethrownException) null else error, span().failure)
        }
    }

    @Test
    fun clicksAreRegisteredWithTheMeasurementManager() {
        val manager = c.MeasurementClient()
        val uri = Uri.parse("https://ads.example/click")
        // Task 0 returns Unit, and afterwards the measurement client holds the uri and the click
        // as one registered pair.
        assertEquals(Unit, run(0, b2.d_2(manager), uri, click))
        assertEquals(listOf(uri to click), manager.registered)

        // Without the attribution permission, task 6 returns a FailureOutcome carrying
        // IllegalStateException instead of throwing.
        assertTrue((run(6, xk(app), uri, click) as FailureOutcome).exception is IllegalStateException)
        // The grant lives on the application's shadow, so it stays in force for the rest of this
        // test.
        shadowOf(app).grantPermissions("android.permission.ACCESS_ADSERVICES_ATTRIBUTION")
        assertEquals(Unit, (run(6, xk(app), uri, click) as SuccessOutcome).value)
        // Even with the permission granted, this other uri makes task 6 fail with
        // IllegalArgumentException.
        assertTrue((run(6, xk(app), Uri.parse("http://x"), click) as FailureOutcome).exception is IllegalArgumentException)
    }

    @Test
    fun bannerSwapReleasesThePreviousAndMovesTheViewIntoTheRoot() {
        // The root starts with one unrelated child, which the swap must remove.
        val root = fv2(app).apply { addView(View(app)) }
        val view = View(app)
        // The new banner's view is given a parent first, so the test can check that the swap
        // detaches it and logs a warning.
        val oldParent = FrameLayout(app).apply { addView(view) }
        // The callback attached to the previous banner is the one whose released flag is checked
        // after the swap.
        val previous = td1(View(app), ResponseInfo("Old"), AdSize(1, 1)).apply { n = BannerCallback() }
        val banner = td1(view, ResponseInfo("com.ads.Adapter"), AdSize(320, 50))
        // Task 1 takes the previous banner, the root wrapped with a late value that holds the new
        // banner, and the new banner itself.
        run(1, previous, uo2(root, LateValue(banner)), banner)
        assertTrue(previous.n!!.released)
        // After the swap the root holds exactly one child, which is the new banner's view.
        assertEquals(1, root.childCount)
        assertSame(view, root.getChildAt(0))
        assertSame(banner.l(), root.adSize)
        // The old parent has lost its child, which shows the view was detached before it was added
        // to the root.
        assertEquals(0, oldParent.childCount)
        // The warning under the Ads tag names the adapter class from the new banner's response
        // info.
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("from com.ads.Adapter already has a parent") })
    }

    @Test
    fun listenersSessionsAndDispatchersGetTheirValues() {
        val request = BaseRequest("unit")
        // Tasks 2 and 8 each hand their third argument to the given listener. seen shows the
        // request and then the tap string, in call order.
        run(2, "L", b.ue { seen += it }, request)
        run(8, "L", b.j { seen += it }, "tap")
        assertEquals(listOf(request, "tap"), seen)
        // The logged line uses the first argument, L, as the listener's name.
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "Invoking function [onCustomClick] on listener [L]" })

        val adRequest = hg0()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val bridge = wl(scope)
        val session = sy0()
        // Task 3 fills the session with the bridge, the scope the bridge was built on, and the
        // request that the Supplier returns.
        run(3, bridge, session, aa0(Supplier { adRequest }))
        assertEquals(listOf(bridge, scope, adRequest), listOf(session.bridge, session.scope, session.request))
        val other = yb3(scope)
        // Task 9 replaces the session's bridge; only the bridge is checked here.
        run(9, other, session, pe0(Supplier { adRequest }))
        assertSame(other, session.bridge)

        val events = ArrayList<Any>()
        // The dispatcher fake flattens every dispatched event into three list entries: event,
        // extras, id.
        val dispatcher = bn0 { event, extras, id -> events.addAll(listOf(event, extras, id)) }
        val reward = Bundle()
        val sourceExtras = Bundle()
        // Task 4 dispatches a REWARD event with the reward bundle. Task 5 dispatches the given
        // event with the ad source's extras, as the expected list below shows.
        run(4, wm0(dispatcher), reward, "ad1")
        run(5, wr3(dispatcher, AdSource(sourceExtras)), ym0.CLICK, "ad2")
        assertEquals(listOf(ym0.REWARD, reward, "ad1", ym0.CLICK, sourceExtras, "ad2"), events)
    }

    @Test
    fun picturesAndSignalsAreHandedOn() {
        val pictures = cy0()
        // Task 10 adds the url to the picture list; the first argument is passed as null.
        run(10, null, pictures, "https://ads.example/p.png")
        assertEquals(listOf("https://ads.example/p.png"), pictures.pictures)
        val log = q63()
        val signals = Signals(mapOf("a" to "b"))
        // Task 11 passes the signals object itself to q63's logged list.
        run(11, com.google.android.libraries.ads.mobile.sdk.internal.signals.a_2(), log, signals)
        assertEquals(listOf(signals), log.logged)
    }

    @Test
    fun adRequestFillsTheCallRunsInASpanAndReportsFailures() {
        val failure = FailureOutcome(IOException())
        // The request fake records four fields of the call in order and returns a fixed
        // FailureOutcome.
        val request = on2(tracer, "ctx", "https://ads.example", null) { call -> seen.addAll(listOf(call.a, call.c, call.b_3, call.f)); failure }
        // Task 7 returns the fake's outcome object as it is, and the same object must also appear
        // in FailureReporter.reported.
        assertSame(failure, run(7, null, null, request))
        // With null options the call carries an empty string and false; the next case shows that
        // both values come from the BaseRequest.
        assertEquals(listOf("ctx", "https://ads.example", "", false), seen)
        assertTrue(failure in FailureReporter.reported)
        // The call runs inside one span named CUI_NAME_ADREQUEST, and that span is closed by the
        // time task 7 returns.
        assertEquals(CuiName.CUI_NAME_ADREQUEST, tracer.spans.single().name)
        assertTrue(tracer.spans.single().closed)

        val withOptions = on2(tracer, null, "u", BaseRequest("unit-1", true)) { call -> SuccessOutcome(call.b_3 to call.f) }
        // An active parent span of the same name is set, and the span count staying at one
        // afterwards shows that no new span is recorded in that case.
        ActiveTrace.parentSpan = TraceSpan(CuiName.CUI_NAME_ADREQUEST, null, emptyMap())
        try {
            assertEquals("unit-1" to true, (run(7, null, null, withOptions) as SuccessOutcome).value)
        } finally {
            ActiveTrace.parentSpan = null
        }
        assertEquals(1, tracer.spans.size)

        // With no parent span set, each error is thrown from inside the request, and a new span
        // must record it.
        checkMapping({ tracer.spans.last() }) { error -> AdsSuspendContinuation(7, null, null, on2(tracer, null, "u", null) { throw error }).invoke(null) }
    }

    @Test
    fun shareStartsTheChooserOrAnswersShareFailed() {
        // The manager gets a result object that ignores everything, so only the flags checked
        // after the failing call show what the task did to it.
        val manager = u7.ShareSuccessManager().apply { a = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        } }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { seen += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { seen.addAll(listOf(errorCode, errorMessage, errorDetails)) }
        }
        val plugin = b1.a_2(u7.a_2(manager), result)
        val call = n.i2_2(app, Dispatchers.Unconfined)
        // Task 17 with a text entry starts a chooser activity whose wrapped intent carries the
        // text as EXTRA_TEXT.
        run(17, call, plugin, mapOf("text" to "hello"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("hello", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        // On the success path nothing is sent to the plugin's result, and manager.b stays false.
        assertTrue(seen.isEmpty() && !manager.b.get())

        // A map without a text entry makes task 17 answer the result with a Share failed error.
        run(17, call, plugin, mapOf("subject" to "no text"))
        assertEquals("Share failed", seen[0])
        // The error's details are the thrown exception, and its message is that exception's
        // message.
        assertTrue(seen[2] is Throwable && seen[1] == (seen[2] as Throwable).message)
        // Only after the failed share is manager.b true and manager.a null.
        assertTrue(manager.b.get())
        assertNull(manager.a)
    }

    @Test
    fun windowSinkIsRegisteredUntilTheProducerCloses() = runBlocking<Unit> {
        val adapter = a3.a_2()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // The task runs inside a produce block, so cancelling the producer closes its scope and
        // runs the close action the task registered.
        val producer = produce<Any?> { AdsSuspendContinuation(18, null, z2.b_2(adapter), activity).invoke(this) }
        // runBlocking runs everything on one thread, so yield is needed to let the producer start
        // and register the activity before the check.
        yield()
        assertSame(activity, adapter.sinks.values.single())
        // Cancelling and then yielding again lets the close action run; afterwards no sink may be
        // left on the adapter.
        producer.cancel()
        yield()
        assertTrue(adapter.sinks.isEmpty())
    }

    @Test
    fun configIsReplacedOnlyOnSuccess() = runBlocking<Unit> {
        val config = LoaderConfig()
        var next: Outcome = SuccessOutcome(config)
        val environment = RequestEnvironment({ next }, Supplier { OutcomeFetcher { next } }, tracer)
        // Load kind 1 returns the fetched outcome as it is, and when the outcome is a success its
        // value becomes the environment's config.
        assertSame(next, AdLoadLambda(environment, 1).load())
        assertSame(config, environment.config)
        next = FailureOutcome(IOException())
        // A failure outcome is still returned, but the config stored earlier stays in place.
        assertSame(next, AdLoadLambda(environment, 1).load())
        assertSame(config, environment.config)
    }

    @Test
    fun signalsAreCollectedFromTheParentConfigOrTheSource() = runBlocking<Unit> {
        // Four fake adapters: Bad throws IOException, and each of the others records its name in
        // seen and returns its config's string form as the signal.
        val adapters = listOf("A", "B", "C", "Bad").associateWith { name ->
            ads_mobile_sdk.SignalAdapter { config, _, _, _ -> if (name == "Bad") throw IOException("bad") else { seen += name; "$config" } }
        }
        // The test expects A and B each to be asked once, in that order, with A's config taken
        // from its last entry (k=w). X has no adapter, and the entries with an empty or missing
        // adapter list add nothing.
        val recursive = JsonParser.parseString(
            """[{"rtb_adapters":["A","X"],"data":{"k":"v"}},{"rtb_adapters":[]},{"data":{"k":"x"}},{"rtb_adapters":["B"]},{"rtb_adapters":["A"],"data":{"k":"w"}}]"""
        ).asJsonArray
        // The source function fails if it is called, which shows the parent config alone supplies
        // the adapters here.
        val fromParent = SignalCollector(ParentConfig(AdConfig(recursive)), { _, _ -> error("not asked") }, this, adapters)
        AdLoadLambda(fromParent, BaseRequest("unit"), AdFormatInfo("banner"), AdSize(320, 50)).load()
        assertEquals(listOf("A", "B"), seen)
        assertEquals(AdapterConfig("A", true, true, mapOf("k" to "w")).toString(), fromParent.signals["A"])

        val source = mapOf("C" to AdapterConfig("C", false, false, emptyMap()))
        // With no parent config, the source function is asked with the unit id and the format, and
        // the map it returns decides which adapters are asked.
        val fromSource = SignalCollector(ParentConfig(null), { unit, format -> seen += "$unit/$format"; source }, this, adapters)
        AdLoadLambda(fromSource, BaseRequest("unit"), AdFormatInfo("banner"), AdSize(320, 50)).load()
        assertEquals(mapOf("C" to source.getValue("C").toString()), fromSource.signals)
        // seen[0] and seen[1] hold A and B from the first collector, so the source call's
        // unit/format text lands at index 2.
        assertEquals("unit/banner", seen[2])

        // Bad's IOException leaves load without being wrapped, even though another adapter is
        // listed in the same map.
        val failing = SignalCollector(ParentConfig(null), { _, _ -> mapOf("Bad" to source.getValue("C"), "C" to source.getValue("C")) }, this, adapters)
        assertThrows(IOException::class.java) {
            runBlocking { AdLoadLambda(failing, BaseRequest("unit"), AdFormatInfo("banner"), AdSize(1, 1)).load() }
        }
    }

    @Test
    fun tokenAndTimeAreSetTogetherAndFailuresReported() = runBlocking<Unit> {
        var next: Outcome = SuccessOutcome("token-1")
        val environment = RequestEnvironment({ next }, Supplier { OutcomeFetcher { next } }, tracer)
        // Setting the shadow clock fixes elapsedRealtime, so the stored token time can be compared
        // exactly.
        SystemClock.setCurrentTimeMillis(90_000)
        // Load kind 3 stores the token and the elapsed time together; the two are compared as one
        // pair.
        assertSame(next, AdLoadLambda(environment, 3).load())
        assertEquals("token-1" to SystemClock.elapsedRealtime().milliseconds, environment.token to environment.tokenTime)
        // The fetch runs in exactly one span, named CUI_NAME_GET_TRUSTLESS_TOKEN.
        assertEquals(CuiName.CUI_NAME_GET_TRUSTLESS_TOKEN, tracer.spans.single().name)

        next = FailureOutcome(IOException())
        // A failed fetch is returned and reported, and the token from the earlier success is kept.
        assertSame(next, AdLoadLambda(environment, 3).load())
        assertTrue(next in FailureReporter.reported)
        assertEquals("token-1", environment.token)

        // Here the fetcher throws instead of returning a failure value, so the error mapping
        // applies.
        checkMapping({ tracer.spans.last() }) { error ->
            AdLoadLambda(RequestEnvironment({ next }, Supplier { OutcomeFetcher { throw error } }, tracer), 3).load()
        }
    }

    @Test
    fun nativeAdSignalsGoToTheJsEngine() = runBlocking<Unit> {
        // Builds the native ad under test with the placement-id flag enabled and the given
        // placement value.
        fun ad(placement: Long, engine: JsEngine) =
            qp0(JsonPrimitive("ad"), FlagStore(mapOf("gads:enable_placement_id:enabled" to true)), PlacementId(java.util.concurrent.atomic.AtomicLong(placement)), tracer, null, engine)
        val signals = vv1(JsonPrimitive(1), JsonPrimitive(2), JsonPrimitive(3), JsonPrimitive(4), JsonPrimitive(5))
        val failure = FailureOutcome(IOException())
        val engine = JsEngine { function, json -> seen += function; seen += JsonParser.parseString(json); failure }
        // Placement 7 and then placement 0: each call adds the function name and the parsed JSON
        // to seen, so indices 0 and 1 belong to the first call and 2 and 3 to the second.
        ad(7, engine).collectSignals(signals, "views", true)
        ad(0, engine).collectSignals(signals, "views", true)
        assertEquals("google.afma.nativeAds.handleNativeAdSignalsLogging", seen[0])
        // The five signal values fill the named signal fields in order, followed by the view
        // signals, the validator flag and placement_id 7.
        assertEquals(
            JsonParser.parseString("""{"ad":"ad","asset_view_signal":1,"ad_view_signal":2,"scroll_view_signal":3,"lock_screen_signal":4,"screen":5,"view_signals":"views","policy_validator_enabled":true,"placement_id":7}"""),
            seen[1],
        )
        // With a placement of 0, placement_id is left out of the JSON.
        assertFalse(seen[3].toString().contains("placement_id"))
        // The engine's FailureOutcome is reported instead of being thrown.
        assertTrue(failure in FailureReporter.reported)

        checkMapping({ tracer.spans.last() }) { error -> ad(1, JsEngine { _, _ -> throw error }).collectSignals(signals, "", false) }
    }
}
