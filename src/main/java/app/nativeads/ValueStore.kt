package app.nativeads

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectStreamException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import store.CachedValue
import store.StoreWriter
import store.VersionedStore

/** The stored data could not be read, so the store recovers by writing its data again. */
class StoreReadException(message: String, cause: Throwable) : IOException(message, cause)

/**
 * The store's state: [UnreadState] not read yet, [CachedValue] data, [ReadFailedState] read failed,
 * [FinalState] final.
 */
abstract class StoreState

object UnreadState : StoreState()

class ReadFailedState(val cause: Throwable) : StoreState()

class FinalState(val cause: Throwable) : StoreState()

class VersionCounter {
    private val count = AtomicInteger()

    fun getVersion(): Int = count.get()

    fun incrementAndGet(): Int = count.incrementAndGet()
}

/** The in-memory cache: [states] is its state flow, [current] the current state. */
class StateCache {
    val states = MutableStateFlow<StoreState>(UnreadState)

    fun current(): StoreState = states.value

    fun update(state: StoreState) {
        states.value = state
    }
}

/** The actor that applies updates one at a time, counting the messages queued for it. */
class StoreActor(val store: ValueStore, val scope: CoroutineScope) {
    val queue = n9.f_2()
    val messageCount = AtomicInteger()
}

/** A versioned data store kept in [file], with the cache whose state flow the data flow collects. */
class ValueStore(private val file: File, val scope: CoroutineScope) : VersionedStore {
    val versionCounter = VersionCounter()
    override val cache = StateCache()
    val actor = StoreActor(this, scope)
    /** Collectors of the data flow that are running now. */
    val collectors = AtomicInteger()
    private val writer = StoreWriter(file)

    override fun versionCounter() = versionCounter

    /** The stored data, or null when nothing was written yet. */
    fun readData(): Any? {
        if (!file.exists()) {
            return null
        }
        try {
            return ObjectInputStream(file.inputStream()).use { it.readObject() }
        } catch (e: Exception) {
            // Corrupt or truncated data can't be read; other I/O failures reach the caller as they are.
            if (e is ObjectStreamException || e is EOFException || e is ClassNotFoundException) {
                throw StoreReadException("Unreadable data in $file", e)
            }
            throw e
        }
    }

    suspend fun writeData(data: Any?, updateCache: Boolean): Int {
        val version = Ref.IntRef()
        writer.awaitAndReport(version, this, data, updateCache)
        return version.element
    }

    /** The cached data, read from the file (recovering an unreadable one) when nothing is cached. */
    suspend fun readState(requireLock: Boolean): CachedValue {
        (cache.current() as? CachedValue)?.let { return it }
        val data = Ref.ObjectRef<Any?>()
        val version = Ref.IntRef()
        AdLoadLambda(data, this, version).load()
        return CachedValue(data.element, data.element?.hashCode() ?: 0, version.element).also { cache.update(it) }
    }
}
