// Stand-in for the window library's entry (its adapter) and its sink, which sends to the producer.
package z2

import java.util.function.Consumer

import kotlinx.coroutines.channels.ProducerScope

class b_2(val c: a3.a_2)

class i_2(private val producer: ProducerScope<Any?>) : Consumer<Any?> {
    override fun accept(value: Any?) {
        producer.trySend(value)
    }
}
