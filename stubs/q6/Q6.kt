// Stand-in for kotlinx-coroutines' awaitClose; hands on to kotlinx-coroutines.
package q6

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

object f0 {
    suspend fun J(producer: ProducerScope<*>, block: () -> Unit) =
        (if (producer is n9.t_2) producer.a else producer).awaitClose(block)
}
