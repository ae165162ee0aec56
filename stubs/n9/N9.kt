// Stand-in for kotlinx-coroutines' channels under short names; hands on to kotlinx-coroutines.
package n9

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

/** A send result: the channel was closed, with cause [a] or none. */
class k_2(val a: Throwable?)

/** A send result: the element was not taken. */
object l_2

/** A send result holding [a]. */
class m_2(val a: Any?)

/** An unlimited queue; [d] offers an element without suspending. */
class f_2(val a: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    fun d(element: Any?): Any {
        val result = a.trySend(element)
        return when {
            result.isSuccess -> m_2(Unit)
            // A normally closed channel has no cause: kotlinx reports ClosedSendChannelException.
            result.isClosed -> k_2(result.exceptionOrNull().takeUnless { it is ClosedSendChannelException })
            else -> l_2
        }
    }
}
