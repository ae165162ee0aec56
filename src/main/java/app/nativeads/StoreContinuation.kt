/*
 * Suppresses visibility checks so the class can extend the internal ContinuationImpl and hold
 * writeData's label and saved values between suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.nativeads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

// Resumes ValueStore.writeData with its saved state.
class StoreContinuation(@JvmField val store: ValueStore, continuation: Continuation<Any?>) : ContinuationImpl(continuation) {
    @JvmField
    var label: Int = 0
    @JvmField
    var resultRef2: Any? = null
    @JvmField
    var result2: Ref.IntRef? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.resultRef2 = result.value
        // Sets the top bit of label while keeping its lower bits, then re-enters writeData with
        // this continuation.
        this.label = this.label or 1.shl(31)
        @Suppress("UNCHECKED_CAST")
        val writeData = ValueStore::writeData as (ValueStore, Any?, Boolean, Continuation<Any?>) -> Any?
        return writeData(this.store, null, false, this)
    }
}
