// Stand-in for the ads SDK's internal outcomes, failures, trace names, spans, traces and failure
// reporter. The SDK is not rebuilt: these only carry and record what the project's code hands them.
package ads_mobile_sdk

import app.dispatch.Outcome

class SuccessOutcome(val value: Any?) : Outcome

open class FailureOutcome(val exception: Throwable?) : Outcome

/** A failed outcome that carries the exception that caused it. */
class bv0(exception: Throwable, detail: Any?, code: Any?, flags: Int) : FailureOutcome(exception)

open class SdkFailure(cause: Throwable?) : Exception(cause)

class TimeoutFailure(cause: Throwable) : SdkFailure(cause)

class CancelledFailure(cause: Throwable) : SdkFailure(cause)

class UnexpectedFailure(cause: Throwable) : SdkFailure(cause)

enum class CuiName { CUI_NAME_ADREQUEST, CUI_NAME_GET_TRUSTLESS_TOKEN, CUI_NAME_NATIVE_AD_HANDLE_MEDIA_VIEW_READY }

/** A span: it records the exceptions that it sees and the failure that it is marked with. */
class TraceSpan(val name: CuiName, val parent: TraceSpan?, val attributes: Map<String, Any?>) : AutoCloseable {
    val exceptions = ArrayList<Throwable>()
    var failure: Throwable? = null
    var closed = false

    fun recordException(e: Throwable) {
        exceptions.add(e)
    }

    fun markFailed(e: Throwable) {
        failure = e
    }

    override fun close() {
        closed = true
    }
}

/** The global trace: new spans nest under [parentSpan] while one is set. */
object ActiveTrace {
    var parentSpan: TraceSpan? = null

    fun current() = this

    fun startChildSpan(name: CuiName, attributes: Map<String, Any?>, makeCurrent: Boolean) =
        TraceSpan(name, parentSpan, attributes)
}

class TraceSettings
class TraceAttributes
class TraceLinks
class TraceEvents
class TraceOptions(val settings: TraceSettings, val attributes: TraceAttributes, val links: TraceLinks, val events: TraceEvents)

/** A request's own tracer (the reporter): it keeps the spans that it started. */
class Tracer {
    val spans = ArrayList<TraceSpan>()

    fun startSpan(name: CuiName, attributes: Map<String, Any?>, options: TraceOptions) =
        TraceSpan(name, null, attributes).also { spans.add(it) }
}

object ux2 {
    fun a(reporter: Tracer, name: CuiName, urls: List<String>, counter: Any?): TraceSpan =
        reporter.startSpan(name, mapOf("urls" to urls), TraceOptions(TraceSettings(), TraceAttributes(), TraceLinks(), TraceEvents()))
}

/** Keeps each reported failure. */
object FailureReporter {
    val reported = ArrayList<FailureOutcome>()

    fun report(failure: FailureOutcome, fatal: Boolean) {
        reported.add(failure)
    }
}
