/*
 * Runs one of eighteen numbered suspend bodies, or a fallback for any other taskId, and casts the
 * three captured arguments, plus the invocation argument where needed, to the types that body
 * expects. Most bodies forward their values to a listener, dispatcher or bridge and return Unit.
 * The others turn failures into returned values, run an ad request inside a trace span, stream a
 * value store's states into a collector, queue an update to the store's actor and wait for it, or
 * keep a parent directory watched until a producer closes. The only shared state touched directly
 * here is DirectoryObserver's observer map, which is guarded by its lock.
 */
package app.ads.coroutines

import ads_mobile_sdk.ActiveTrace
import ads_mobile_sdk.CancelledFailure
import ads_mobile_sdk.CuiName
import ads_mobile_sdk.FailureOutcome
import ads_mobile_sdk.FailureReporter
import ads_mobile_sdk.SdkFailure
import ads_mobile_sdk.SuccessOutcome
import ads_mobile_sdk.TimeoutFailure
import ads_mobile_sdk.TraceSpan
import ads_mobile_sdk.UnexpectedFailure
import ads_mobile_sdk.aa0
import ads_mobile_sdk.bn0
import ads_mobile_sdk.bq1
import ads_mobile_sdk.bv0
import ads_mobile_sdk.cy0
import ads_mobile_sdk.fv2
import ads_mobile_sdk.hg0
import ads_mobile_sdk.on2
import ads_mobile_sdk.pe0
import ads_mobile_sdk.q63
import ads_mobile_sdk.sy0
import ads_mobile_sdk.td1
import ads_mobile_sdk.uo2
import ads_mobile_sdk.ux2
import ads_mobile_sdk.wl
import ads_mobile_sdk.wm0
import ads_mobile_sdk.wr3
import ads_mobile_sdk.xk
import ads_mobile_sdk.xu0
import ads_mobile_sdk.yb3
import ads_mobile_sdk.ym0

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.InputEvent
import android.view.ViewGroup

import b.j
import b.r9
import b.ue

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.android.libraries.ads.mobile.sdk.internal.signals.Signals

import app.dispatch.Outcome
import app.dispatch.RethrownException
import app.nativeads.BeforeFinalState
import app.nativeads.CloseAction
import app.nativeads.CollectorCompletion
import app.nativeads.DirectoryObserver
import app.nativeads.FinalState
import app.nativeads.ReadFailedState
import app.nativeads.RemoveHandle
import app.nativeads.StateData
import app.nativeads.StoreState
import app.nativeads.UnreadState
import app.nativeads.UpdateMessage
import app.nativeads.ValueStore

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import n.i2_2

import n9.l_2

import o9.k_2
import o9.m_2
import o9.o0_2

import store.CachedValue

import y8.o_2

/**
 * Suspend bodies of several coroutines, picked by [taskId]; [firstArg], [secondArg] and [thirdArg]
 * hold the values each body captured.
 */
class AdsSuspendContinuation(
    val taskId: Int,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?
) : suspend (Any?) -> Any? {

    /**
     * The invocation argument is cast to a FlowCollector, CoroutineScope or ProducerScope only in
     * branches 12, 13, 14, 16 and the fallback; the other branches ignore it. A wrong argument
     * type fails with ClassCastException before the branch does any work.
     */
    override suspend fun invoke(scope: Any?): Any? {
        return when (taskId) {

            // Any exception from this call propagates. Branch 6 makes the same call, but it
            // reaches the target through a lookup that may return null and turns failures into
            // returned values.
            0 -> {
                val measurementManager = (firstArg as b2.d_2).a_5
                measurementManager.e(secondArg as Uri, thirdArg as InputEvent)
                Unit
            }

            // If a previous banner is given, the safe call on its n member runs before any view
            // changes, and a null n is skipped.
            1 -> {
                val previousBanner = firstArg as td1?
                val loader = secondArg as uo2
                val banner = thirdArg as td1
                if (previousBanner != null) {
                    previousBanner.n?.`a$3`()
                }
                val rootView = loader.d() as fv2
                // Clearing the root first means no earlier children remain when the new banner's
                // content and view are added.
                rootView.removeAllViews()
                rootView.a(banner.l())
                val bannerView = banner.m
                val parent = bannerView.parent
                // An Android View can have only one parent, so addView would throw
                // IllegalStateException if bannerView were still attached elsewhere. It is
                // detached first, and the adapter class name is read only for the warning.
                if (parent is ViewGroup) {
                    val adapter = (loader.t.a("The backing field has not yet been initialized.") as td1)
                        .responseInfo.adapterClassName
                    xu0.c("Banner view provided from $adapter already has a parent view. Removing its old parent.", null)
                    parent.removeView(bannerView)
                }
                rootView.addView(bannerView)
                Unit
            }

            // The log line is written before the listener call, so it appears even if the listener
            // throws. Branch 8 follows the same pattern.
            2 -> {
                b.d_2.t("Invoking function [onSignalCollectionStarted] on listener [", firstArg as String, "]", null)
                val listener = secondArg as ue
                val request = thirdArg as BaseRequest
                listener.a(request)
                Unit
            }

            // Branches 3 and 9 differ only in the types they cast to. Each reads an hg0 through
            // get() on the captured provider field and passes the bridge, session, the bridge's f
            // and that request to r9.a.
            3 -> {
                val bridge = firstArg as wl
                val session = secondArg as sy0
                val bridgeScope = bridge.f
                val request = (thirdArg as aa0).V.get() as hg0
                r9.a(bridge, session, bridgeScope, request)
                Unit
            }

            // Branch 4 fixes the event type to ym0.REWARD and uses the captured Bundle. Branch 5
            // takes the type from secondArg and the extra value from source.e.q.
            4 -> {
                val dispatcher = (firstArg as wm0).b
                bn0.a(dispatcher, ym0.REWARD, secondArg as Bundle, thirdArg as String)
                Unit
            }

            5 -> {
                val source = firstArg as wr3
                val dispatcher = source.a
                bn0.a(dispatcher, secondArg as ym0, source.e.q, thirdArg as String)
                Unit
            }

            // Failures are returned as values rather than thrown. A missing measurement manager
            // and any exception from the call both become bv0, and success becomes
            // SuccessOutcome(Unit).
            6 -> try {
                val measurementManager = c.b_2.M((firstArg as xk).a)
                if (measurementManager == null) {
                    bv0(IllegalStateException(), null, null, 6)
                } else {
                    measurementManager.e(secondArg as Uri, thirdArg as InputEvent)
                    SuccessOutcome(Unit)
                }
            } catch (e: Exception) {
                bv0(e, null, null, 6)
            }

            7 -> {
                val request = thirdArg as on2
                val reporter = request.e
                val eventName = CuiName.CUI_NAME_ADREQUEST
                val urls = listOf(request.g.toString())
                val cuiCounter = request.c_3
                // When ActiveTrace.current().parentSpan is set, a span with no URL or counter is used;
                // otherwise the reporter records the request URL. In both cases use closes the span
                // when the request ends.
                val span: TraceSpan = if (ActiveTrace.current().parentSpan != null) {
                    ActiveTrace.startChildSpan(eventName, emptyMap(), true)
                } else {
                    ux2.a(reporter, eventName, urls, cuiCounter)
                }
                span.use {
                    try {
                        // The call record on the counter is filled before request.a() runs. When h
                        // is null, the ad unit id is set to an empty string and the skip flag to
                        // false.
                        val adRequestCall = request.c_3.a
                        adRequestCall.a = request.f
                        adRequestCall.c = request.g
                        adRequestCall.b_3 = request.h?.adUnitId ?: ""
                        adRequestCall.f = request.h?.skipUninitializedAdapters ?: false
                        // Both success and failure outcomes are returned. A FailureOutcome is also
                        // reported with false, but it is not thrown.
                        val outcome = request.a() as Outcome
                        if (outcome is FailureOutcome) {
                            FailureReporter.report(outcome, false)
                        }
                        outcome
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
            }

            8 -> {
                b.d_2.t("Invoking function [onCustomClick] on listener [", firstArg as String, "]", null)
                val listener = secondArg as j
                val customEventName = thirdArg as String
                listener.a(customEventName)
                Unit
            }

            9 -> {
                val bridge = firstArg as yb3
                val session = secondArg as sy0
                val bridgeScope = bridge.f
                val request = (thirdArg as pe0).c0.get() as hg0
                r9.a(bridge, session, bridgeScope, request)
                Unit
            }

            // firstArg is unused. The cy0 and the string are passed to bq1.a together with the
            // literal operation name storePicture.
            10 -> {
                bq1.a(secondArg as cy0, thirdArg as String, "storePicture")
                Unit
            }

            // Passes the log service provider and the signals to the session info provider's a
            // method, then returns Unit.
            11 -> {
                val adLogSessionInfoProvider =
                    firstArg as com.google.android.libraries.ads.mobile.sdk.internal.signals.a_2
                val adLogServiceProvider = secondArg as q63
                val signals = thirdArg as Signals
                adLogSessionInfoProvider.a(adLogServiceProvider, signals)
                Unit
            }

            12 -> {
                val collector = scope as FlowCollector<Any?>
                val store = thirdArg as ValueStore
                // The state is read by running g1.o_2(store, null, 2) under the store scope's
                // coroutine context, not the collector's context.
                val state = withContext(store.scope.coroutineContext, g1.o_2(store, null, 2)) as StoreState
                // When the current state is already a CachedValue, its value is emitted before the
                // live flow is built, so the collector sees the current data first. The other checked
                // states either throw or return without collecting.
                if (state is CachedValue) {
                    collector.emit(state.value)
                } else {
                    if (state is UnreadState) {
                        throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    if (state is ReadFailedState) {
                        throw state.cause
                    }
                    if (state is FinalState) {
                        // A state of type FinalState ends the flow at once with Unit, and nothing is
                        // collected from the store's state flow.
                        return Unit
                    }
                }
                // The live flow is built in layers. Each m_2 call wraps the previous flow: first
                // readState combined with the cache's states, then the BeforeFinalState stage,
                // then a stage built from the state already handled above. StateData, k_2 and
                // CollectorCompletion form the outer layers.
                val stateFlow = store.cache.states
                val readState = g1.o_2(store, null, 0)
                val withInitial = m_2(0, readState, stateFlow)
                val stateFilter = BeforeFinalState(2, null, 0)
                val filtered = m_2(5, withInitial, stateFilter)
                val afterCurrent = c2.f_2(state, null, 26)
                val mapped = m_2(4, filtered, afterCurrent)
                val values = StateData(mapped, 0)
                val onCompletion = CollectorCompletion(store, null)
                val flow = k_2(values, onCompletion, 0)
                // A collector of type o0_2 does not receive the flow; its stored throwable a is
                // thrown instead.
                if (collector is o0_2) {
                    throw collector.a
                }
                flow.collect(collector)
                Unit
            }

            13 -> {
                val store = secondArg as ValueStore
                val ack = CompletableDeferred<Any?>()
                val currentState = store.cache.current()
                // The message carries the transform, a fresh deferred that the actor completes,
                // the cache's current state, and the caller's coroutine context.
                val message = UpdateMessage(thirdArg as o_2, ack, currentState, (scope as CoroutineScope).coroutineContext)
                val actor = store.actor
                val sendResult = actor.queue.d(message)
                // An n9.k_2 result rethrows its stored cause, or a ClosedSendChannelException when
                // that cause is null. An l_2 result fails with "Check failed.".
                if (sendResult is n9.k_2) {
                    throw sendResult.a ?: ClosedSendChannelException("Channel was closed normally")
                }
                if (sendResult is l_2) {
                    throw IllegalStateException("Check failed.")
                }
                // getAndIncrement returns the previous count, so only the message that raises it
                // from 0 to 1 launches the actor's consumer. For example, if three updates are
                // queued back to back, only the first one launches.
                if (actor.messageCount.getAndIncrement() == 0) {
                    actor.scope.launch(block = b2.c_2(actor, null, 16))
                }
                // The caller suspends until the actor completes ack, and the branch returns the
                // value it was completed with.
                ack.await()
            }

            14 -> {
                val producer = scope as ProducerScope<Any?>
                val file = thirdArg as File
                val handle = a2.b_2(5, file, producer)
                // A file with no parent, such as a bare relative name like data.pb, makes
                // parentFile null, so this throws NullPointerException.
                val parentFile = file.parentFile!!
                // Using the canonical path makes different spellings of the same directory share
                // one observer entry.
                val watchedPath = parentFile.canonicalFile.path
                // The lock covers both the map and the handle list. Watching starts only when the
                // handle count goes from 0 to 1, so later handles on the same directory reuse the
                // running observer.
                synchronized(DirectoryObserver.lock) {
                    val observer = DirectoryObserver.observers.getOrPut(watchedPath) { DirectoryObserver(watchedPath) }
                    observer.handles.add(handle)
                    if (observer.handles.size == 1) {
                        observer.startWatching()
                    }
                }
                val removeHandle = RemoveHandle(0, watchedPath, handle)
                // A single Unit is sent right after registration, so a collector gets an initial
                // signal before any file change.
                producer.channel.send(Unit)
                // This suspends until the producer is closed, then runs removeHandle, which is built
                // from the path and handle and is expected to undo the registration above.
                producer.awaitClose(CloseAction(removeHandle, 19))
                Unit
            }

            15 -> {
                val channel = secondArg as SendChannel<Any?>
                val element = thirdArg
                // runCatching catches every Throwable from send, including cancellation. A failure
                // becomes n9.k_2 wrapping the exception, success stays Unit, and either value is
                // wrapped by n9.m_2.
                val outcome = runCatching { channel.send(element) }
                var value: Any = Unit
                if (outcome.isFailure) {
                    value = n9.k_2(outcome.exceptionOrNull())
                }
                n9.m_2(value)
            }

            16 -> {
                val collector = secondArg as FlowCollector<Any?>
                // produceIn starts collecting the flow in a producer coroutine in the given scope.
                // emitAll then drains that channel and cancels it when it finishes or fails.
                val channel = (thirdArg as Flow<Any?>).produceIn(scope as CoroutineScope)
                collector.emitAll(channel)
                Unit
            }

            17 -> {
                val plugin = secondArg as b1.a_2
                val result = plugin.c as MethodChannel.Result
                val sharer = plugin.b as u7.a_2
                val methodCall = firstArg as i2_2
                // CancellationException is rethrown so that cancellation is not reported as a
                // share failure; any other throwable becomes Result.failure.
                val outcome = try {
                    val builder = c2.f_2(methodCall, thirdArg as Map<*, *>, null, 29)
                    // The Intent builder runs under methodCall.e's context, and the resulting
                    // Intent is then passed to i2_2.b.
                    val intent = withContext(methodCall.e, builder) as Intent
                    i2_2.b(methodCall, intent)
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                val failure = outcome.exceptionOrNull()
                // On failure, the sharer's b flag is set to true and its a is cleared before the
                // error goes to the method channel. On success, nothing is sent to result from
                // here.
                if (failure != null) {
                    val successManager = sharer.b
                    successManager.b.set(true)
                    successManager.a = null
                    result.error("Share failed", failure.message, failure)
                }
                Unit
            }

            else -> {
                // The command sink is built from the producer scope and passed with the activity
                // and c2.e_2(0) to the entry's c. awaitClose then keeps the producer open until it
                // is closed, and only then runs i1.a_2(11, entry, commandSink).
                val entry = secondArg as z2.b_2
                val localSession = scope as ProducerScope<Any?>
                val commandSink = z2.i_2(localSession)
                (entry.c as a3.a_2).b(thirdArg as Activity, c2.e_2(0), commandSink)
                localSession.awaitClose(i1.a_2(11, entry, commandSink))
                Unit
            }
        }
    }
}
