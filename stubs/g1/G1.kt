// Stand-in for the data store's read and on-start steps, run on the project's ValueStore.
package g1

import app.nativeads.ReadFailedState
import app.nativeads.ValueStore

import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation

/** Kind 2 reads the store's state (a failed read becomes its state); kind 0 counts a new collector. */
class o_2(private val store: ValueStore, continuation: Continuation<Any?>?, private val kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = when (kind) {
        2 -> try {
            store.readState(false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ReadFailedState(e).also { store.cache.update(it) }
        }
        else -> store.collectors.incrementAndGet()
    }
}
