// Stand-in for kotlinx-coroutines' flows under short names; hands on to kotlinx-coroutines.
package o9

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/** A collector that fails with [a]. */
class o0_2(val a: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw a
}

class k_2(private val flow: Flow<Any?>, private val action: suspend (Any?) -> Any?, kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = flow.onCompletion { action(it) }.collect(collector)
}

/** Kind 0: [b] with the action [a] on start; 4: [a] dropping while [b]; 5: [a] taking while [b]. */
class m_2(private val kind: Int, private val a: Any?, private val b: Any?) : Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) = when (kind) {
        0 -> (b as Flow<Any?>).onStart { (a as suspend (Any?) -> Any?)(this) }
        4 -> (a as Flow<Any?>).dropWhile { (b as suspend (Any?) -> Any?)(it) as Boolean }
        else -> (a as Flow<Any?>).takeWhile { (b as suspend (Any?) -> Any?)(it) as Boolean }
    }.collect(collector)
}
