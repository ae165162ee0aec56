// Stand-in for kotlinx-coroutines' core under short names; hands on to kotlinx-coroutines.
package l9

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias a0_2 = CoroutineDispatcher

/** A scope whose [c] is its context. */
class d0_2(override val coroutineContext: CoroutineContext) : CoroutineScope {
    fun c() = coroutineContext
}

/** A deferred value; [i] awaits it. */
class u_2 {
    val a = CompletableDeferred<Any?>()

    suspend fun i(): Any? = a.await()
}

fun b2_2(): CompletableJob = Job()

object f0 {
    suspend fun G(context: CoroutineContext, block: suspend (Any?) -> Any?): Any? = withContext(context) { block(this) }

    fun v(scope: CoroutineScope, context: CoroutineContext?, block: suspend (Any?) -> Any?, start: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { block(this) }
}
