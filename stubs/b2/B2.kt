// Stand-in for the measurement holder and for the data store actor's consumer loop, which applies
// each queued update through the project's AdLoadLambda.
package b2

import app.nativeads.AdLoadLambda
import app.nativeads.StoreActor
import app.nativeads.UpdateMessage

import c.MeasurementClient

import kotlin.coroutines.Continuation

class d_2(val a_5: MeasurementClient)

/** Takes queued updates until the message counter falls to 0, completing each one's ack. */
class c_2(private val actor: StoreActor, continuation: Continuation<Any?>?, kind: Int) : suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {
        do {
            val message = actor.queue.a.receive() as UpdateMessage
            try {
                message.ack.complete(AdLoadLambda(actor.store, message.callerContext, message.transform).load())
            } catch (e: Throwable) {
                message.ack.completeExceptionally(e)
            }
        } while (actor.messageCount.decrementAndGet() != 0)
    }
}
