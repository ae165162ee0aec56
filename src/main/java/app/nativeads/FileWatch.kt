package app.nativeads

import android.os.FileObserver

import java.util.concurrent.CopyOnWriteArraySet

/** Watches one directory and hands each event's file name to every handle. */
class DirectoryObserver(path: String) : FileObserver(path, CLOSE_WRITE or MOVED_TO) {
    val handles = CopyOnWriteArraySet<(String?) -> Unit>()

    override fun onEvent(event: Int, path: String?) {
        for (handle in handles) {
            handle(path)
        }
    }

    companion object {
        val lock = Any()
        val observers = HashMap<String, DirectoryObserver>()
    }
}

/** Removes a handle; the directory's observer is stopped and forgotten with its last handle. */
class RemoveHandle(private val kind: Int, private val path: String, private val handle: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        synchronized(DirectoryObserver.lock) {
            val observer = DirectoryObserver.observers[path] ?: return
            observer.handles.remove(handle)
            if (observer.handles.isEmpty()) {
                observer.stopWatching()
                DirectoryObserver.observers.remove(path)
            }
        }
    }
}

/** The block that runs [action] once the producer is closed. */
class CloseAction(private val action: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() = action()
}
