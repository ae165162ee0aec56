// Stand-in for the data store's writer, versioned view and cached value; the store itself is the
// project's app.nativeads.ValueStore.
package store

import app.nativeads.StateCache
import app.nativeads.StoreState
import app.nativeads.VersionCounter

import java.io.File
import java.io.ObjectOutputStream

/** The store's data at one version, with the hash taken when it was cached. */
class CachedValue(val value: Any?, val valueHash: Int, val version: Int) : StoreState()

interface VersionedStore {
    fun versionCounter(): VersionCounter

    val cache: StateCache
}

/** Writes the store's data to its file. */
class StoreWriter(private val file: File) {
    suspend fun write(data: Any?) {
        ObjectOutputStream(file.outputStream()).use { it.writeObject(data) }
    }
}
