// Stand-in for kotlinx-coroutines' produceIn; hands on to kotlinx-coroutines.
package p9

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.produceIn

class e_2(private val flow: Flow<Any?>) {
    fun f(scope: CoroutineScope): ReceiveChannel<Any?> = flow.produceIn(scope)
}
