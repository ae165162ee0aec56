// Stand-in for small lambdas: kind 26 drops data states not newer than the start one, kind 29
// builds the share Intent from the call's arguments; e_2 runs each task at once.
package c2

import android.content.Intent

import java.util.concurrent.Executor

import kotlin.coroutines.Continuation

import store.CachedValue

class f_2(private val a: Any?, private val b: Any?, continuation: Continuation<Any?>?, private val kind: Int) : suspend (Any?) -> Any? {
    constructor(a: Any?, continuation: Continuation<Any?>?, kind: Int) : this(a, null, continuation, kind)

    override suspend fun invoke(p: Any?): Any? = when (kind) {
        26 -> p is CachedValue && p.version <= (a as CachedValue).version
        else -> {
            val arguments = b as Map<*, *>
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, arguments["text"] as String)
                .putExtra(Intent.EXTRA_SUBJECT, arguments["subject"] as String?)
        }
    }
}

class e_2(private val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
