package app.dispatch

/** The result of a step that reports failure as a value instead of throwing it. */
interface Outcome

/** An exception that the SDK's error mapping passes on as it is, without wrapping it. */
open class RethrownException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
