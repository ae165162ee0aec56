// Stand-in for the window library's callback adapter: it keeps the registered sinks.
package a3

import android.app.Activity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

class a_2 {
    val sinks = ConcurrentHashMap<Consumer<Any?>, Activity>()

    fun b(activity: Activity, executor: Executor, sink: Consumer<Any?>) {
        sinks[sink] = activity
    }

    fun a(sink: Consumer<Any?>) {
        sinks.remove(sink)
    }
}
