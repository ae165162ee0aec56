package app.nativeads

import android.os.FileObserver

import java.util.concurrent.CopyOnWriteArraySet

/** Watches one directory and hands each event's file name to every handle. */
class a1_2(path: String) : FileObserver(path, CLOSE_WRITE or MOVED_TO) {
    val a = CopyOnWriteArraySet<(String?) -> Unit>()

    override fun onEvent(event: Int, path: String?) {
        for (handle in a) {
            handle(path)
        }
    }

    companion object {
        val b = Any()
        val c = HashMap<String, a1_2>()
    }
}

/** Removes a handle; the directory's observer is stopped and forgotten with its last handle. */
class z0_2(private val kind: Int, private val path: String, private val handle: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        synchronized(a1_2.b) {
            val observer = a1_2.c[path] ?: return
            observer.a.remove(handle)
            if (observer.a.isEmpty()) {
                observer.stopWatching()
                a1_2.c.remove(path)
            }
        }
    }
}

/** The block that runs [action] once the producer is closed. */
class j0(private val action: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() = action()
}
