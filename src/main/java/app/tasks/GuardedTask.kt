package app.tasks

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

/** The block of one async adapter task: it runs [task] in its scope, so a failure reaches awaitAll. */
class GuardedTask(
    private val task: suspend (CoroutineScope) -> Any?,
    continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = task(scope)
}
