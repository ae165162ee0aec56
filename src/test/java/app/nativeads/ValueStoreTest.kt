/*
 * Tests a file-backed value store whose updates pass through an actor queue, are written to disk
 * and are emitted on a data flow. Reads recover unreadable files by writing a fallback back,
 * writes advance a version counter, and file watchers share one observer per directory. Each test
 * builds ValueStore instances on the temp file inside its own runBlocking scope. The update and
 * read helpers wrap the store's suspend bodies so the tests can call them directly.
 * DirectoryObserver.observers is a global map keyed by canonical directory path, so the watcher
 * test checks that its entry is removed at the end.
 */
package app.nativeads

import app.ads.coroutines.AdsSuspendContinuation

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import store.CachedValue
import store.StoreWriter

@RunWith(RobolectricTestRunner::class)
class ValueStoreTest {
    private val dir = Files.createTempDirectory("store").toFile()
    private val file = File(dir, "data")

    /**
     * Runs the kind-13 body with the store and the wrapped transform; the tests expect it to
     * return the new value, 1 and then 2 for the counter below.
     */
    private suspend fun update(store: ValueStore, transform: suspend (Any?) -> Any?) =
        AdsSuspendContinuation(13, null, store, y8.o_2(transform)).invoke(CoroutineScope(EmptyCoroutineContext))

    /**
     * AdLoadLambda.load stores the value it reads in the ObjectRef; the IntRef receives the
     * version.
     */
    private suspend fun read(store: ValueStore): Any? {
        val data = Ref.ObjectRef<Any?>()
        AdLoadLambda(data, store, Ref.IntRef()).load()
        return data.element
    }

    @Test
    fun updatesReachTheDataFlowAndLaterReadsUntilTheFinalState() = runBlocking {
        val store = ValueStore(file, this)
        val seen = ArrayList<Any?>()
        // UNDISPATCHED starts collecting before the first update, so the initial null from the
        // missing file is the first value seen.
        val collecting = launch(start = CoroutineStart.UNDISPATCHED) {
            AdsSuspendContinuation(12, null, null, store).invoke(FlowCollector<Any?> { seen += it })
        }
        assertEquals(1, update(store) { (it as Int? ?: 0) + 1 })
        assertEquals(2, update(store) { (it as Int) + 1 })
        // Lets the collector run so both updates reach seen before the check.
        yield()
        assertEquals(listOf(null, 1, 2), seen)
        // A second store on the same file reads 2, so the update reached disk, not only the cache.
        assertEquals(2, read(ValueStore(file, this)))

        // A FinalState ends the data flow, so join returns and the collector count drops back to
        // 0.
        store.cache.update(FinalState(IllegalStateException("closed")))
        collecting.join()
        assertEquals(0, store.collectors.get())
    }

    @Test
    fun dataFlowThrowsReadFailuresAndTheCollectorsOwnError() = runBlocking {
        assertThrows(FileNotFoundException::class.java) {
            // Passing the directory as the data file makes the read fail, and the flow rethrows
            // that failure to its collector.
            runBlocking { AdsSuspendContinuation(12, null, null, ValueStore(dir, this)).invoke(FlowCollector<Any?> {}) }
        }
        val error = IllegalStateException("collector")
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking { AdsSuspendContinuation(12, null, null, ValueStore(file, this)).invoke(o9.o0_2(error)) }
        }
        assertEquals("collector", thrown.message)
    }

    @Test
    fun updateOnAClosedActorThrowsItsCause() = runBlocking {
        // Closing the queue with a cause makes update rethrow that cause; a normal close instead
        // surfaces ClosedSendChannelException.
        val failed = ValueStore(file, this).apply { actor.queue.a.close(IOException("gone")) }
        assertEquals("gone", assertThrows(IOException::class.java) { runBlocking { update(failed) { it } } }.message)
        val closed = ValueStore(file, this).apply { actor.queue.a.close() }
        val error = assertThrows(ClosedSendChannelException::class.java) { runBlocking { update(closed) { it } } }
        assertEquals("Channel was closed normally", error.message)
    }

    @Test
    fun unreadableDataIsRecoveredByWritingBack() = runBlocking {
        // Unparsable content makes load fall back to the element already in the ref and write it
        // back as version 1.
        file.writeText("not serialized")
        val store = ValueStore(file, this)
        val data = Ref.ObjectRef<Any?>().apply { element = "fallback" }
        val version = Ref.IntRef()
        AdLoadLambda(data, store, version).load()
        assertEquals(1, version.element)
        assertEquals("fallback", store.readData())
    }

    @Test
    fun updateRunsOnTheCallersContextSkipsUnchangedAndRejectsMutation() = runBlocking {
        val store = ValueStore(file, this)
        store.writeData(arrayListOf(1), true)
        var name: CoroutineName? = null
        // The transform sees the caller's CoroutineName and returns its input unchanged, so no
        // write occurs and the version stays at 1 from the earlier writeData.
        val same = AdLoadLambda(store, CoroutineName("caller"), { it -> name = kotlin.coroutines.coroutineContext[CoroutineName]; it }).load()
        assertEquals(CoroutineName("caller"), name)
        assertEquals(listOf(1), same)
        assertEquals(1, store.versionCounter.getVersion())

        // Mutating the cached list in place makes the next update fail with the "Immutable types"
        // error.
        @Suppress("UNCHECKED_CAST")
        (store.readState(true).value as MutableList<Int>).add(2)
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { AdLoadLambda(store, EmptyCoroutineContext, { listOf(3) }).load() }
        }
        assertTrue(error.message!!.contains("Immutable types"))
    }

    @Test
    fun writesTakeTheNextVersionAndCacheOnlyWhenAsked() = runBlocking {
        val store = ValueStore(file, this)
        val version = Ref.IntRef()
        // A write with false leaves the cache unread; a write with true caches the value, its
        // hashCode and version 2.
        StoreWriter(file).awaitAndReport(version, store, "a", false)
        assertEquals(1, version.element)
        assertEquals(UnreadState, store.cache.current())
        StoreWriter(file).awaitAndReport(version, store, "b", true)
        val cached = store.cache.current() as CachedValue
        assertEquals(listOf("b", "b".hashCode(), 2), listOf(cached.value, cached.valueHash, cached.version))
        assertEquals("b", store.readData())
    }

    @Test
    fun resumingTheContinuationWritesAndPassesTheVersionOn() = runBlocking {
        val store = ValueStore(file, this)
        store.writeData("old", false)
        var result: Result<Any?>? = null
        // Resuming the continuation writes null to the file and passes the new version, 2, to the
        // wrapped continuation.
        StoreContinuation(store, Continuation(EmptyCoroutineContext) { result = it }).resumeWith(Result.success(Unit))
        assertEquals(Result.success<Any?>(2), result)
        assertEquals(null, store.readData())
    }

    @Test
    fun fileWatchersShareAnObserverAndSendOnChanges() = runBlocking {
        // A separate Job lets the producers be cancelled without cancelling runBlocking.
        val producers = CoroutineScope(coroutineContext + Job())
        fun watch(name: String) = producers.produce<Any?>(capacity = Channel.UNLIMITED) {
            AdsSuspendContinuation(14, null, null, File(dir, name)).invoke(this)
        }
        val first = watch("data")
        val second = watch("other")
        // Each watcher sends Unit once when it starts.
        assertEquals(Unit, first.receive())
        assertEquals(Unit, second.receive())
        val observer = DirectoryObserver.observers.getValue(dir.canonicalPath)
        assertEquals(2, observer.handles.size)

        // A CLOSE_WRITE event naming "data" reaches only the watcher of that file.
        observer.onEvent(android.os.FileObserver.CLOSE_WRITE, "data")
        assertEquals(Unit, first.receive())
        assertTrue(second.tryReceive().isFailure)

        // Cancelling one watcher drops its handle; cancelling every watcher removes the
        // directory's observer from the map.
        second.cancel()
        yield()
        assertEquals(1, observer.handles.size)
        producers.coroutineContext[Job]!!.cancelAndJoin()
        assertFalse(DirectoryObserver.observers.containsKey(dir.canonicalPath))
    }

    @Test
    fun sendWrapsFailuresAndFlowsReachTheCollector() = runBlocking {
        val channel = Channel<Any?>(1)
        // On success the returned value's a is Unit; after the channel is closed with a cause, a
        // holds a failure that carries the IOException.
        assertEquals(Unit, (AdsSuspendContinuation(15, null, channel, "x").invoke(null) as n9.m_2).a)
        assertEquals("x", channel.receive())
        channel.close(IOException("shut"))
        val failed = (AdsSuspendContinuation(15, null, channel, "y").invoke(null) as n9.m_2).a as n9.k_2
        assertEquals("shut", failed.a!!.message)

        val seen = ArrayList<Any?>()
        // Kind 16 emits every value of the flow, in order, into the collector.
        AdsSuspendContinuation(16, null, FlowCollector<Any?> { seen += it }, flowOf(1, 2, 3)).invoke(this)
        assertEquals(listOf(1, 2, 3), seen)
    }
}
