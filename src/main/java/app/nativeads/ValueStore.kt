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

import b8.n_2

import store.CachedValue
import store.StoreWriter
import store.VersionedStore

/** The stored data could not be read, so the store recovers by writing its data again. */
class StoreReadException(message: String, cause: Throwable) : IOException(message, cause)

/** The store's state: [j1_2] not read yet, [CachedValue] (g1.d_2) data, [b1_2] read failed, [q0_2] final. */
abstract class i1_2

object j1_2 : i1_2()

class b1_2(val b: Throwable) : i1_2()

class q0_2(val a: Throwable) : i1_2()

class VersionCounter {
    private val count = AtomicInteger()

    fun getVersion(): Int = count.get()

    fun incrementAndGet(): Int = count.incrementAndGet()
}

/** The in-memory cache: [b] is its state flow, [m] the current state. */
class StateCache {
    val b = MutableStateFlow<i1_2>(j1_2)

    fun m(): i1_2 = b.value

    fun update(state: i1_2) {
        b.value = state
    }
}

/** The actor that applies updates one at a time: [d] its queue, [e] its message counter, [b_3] its scope. */
class StoreActor(val store: ValueStore, val b_3: CoroutineScope) {
    val d = n9.f_2()
    val e = n_2()
}

typealias f0 = ValueStore

/** A versioned data store kept in [file], with the cache whose state flow the data flow collects. */
class ValueStore(private val file: File, scope: CoroutineScope) : VersionedStore {
    val versionCounter = VersionCounter()
    override val cache = StateCache()
    val h get() = cache
    val c = scope
    val l = StoreActor(this, c)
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
        (cache.m() as? CachedValue)?.let { return it }
        val data = Ref.ObjectRef<Any?>()
        val version = Ref.IntRef()
        AdLoadLambda(data, this, version).load()
        return CachedValue(data.element, data.element?.hashCode() ?: 0, version.element).also { cache.update(it) }
    }
}
