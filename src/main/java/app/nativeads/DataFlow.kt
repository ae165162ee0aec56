package app.nativeads

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

import store.CachedValue

/** The update message that the store's actor applies. */
class UpdateMessage(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    val lastState: StoreState,
    val callerContext: CoroutineContext,
)

/** Lets states pass until the final one. */
class BeforeFinalState(arity: Int, continuation: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(state: Any?): Any? = state !is FinalState
}

/** Maps each state to its data; a read failure throws its cause. */
class StateData(private val states: Flow<Any?>, kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = states.map {
        if (it is ReadFailedState) throw it.cause
        (it as CachedValue).value
    }.collect(collector)
}

/** The data flow's completion action: its collector is no longer counted. */
class CollectorCompletion(private val store: ValueStore, continuation: Continuation<Any?>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(cause: Any?): Any? = store.collectors.decrementAndGet()
}
