// Stand-in for an HTTP engine's request plumbing: the engine opens URL connections, and a request
// reads its body from a channel and posts each step to its callback through its listener.
package httpengine

import android.net.http.UrlResponseInfo

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

interface IoCallable {
    @Throws(IOException::class)
    fun call(): Any?
}

interface IoRunnable {
    @Throws(IOException::class)
    fun run()
}

class Engine {
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

class EngineHolder(val engine: Engine)

interface RequestCallback {
    fun onResponseStarted(request: Any?, info: WrappedResponseInfo)

    fun onReadCompleted(request: Any?, info: Any?, buffer: ByteBuffer)

    fun onSucceeded(request: Any?, info: Any?)
}

class CallbackForwarder(val callback: RequestCallback, val request: Any?)

class WrappedResponseInfo private constructor(val info: UrlResponseInfo) {
    companion object {
        fun from(info: UrlResponseInfo) = WrappedResponseInfo(info)
    }
}

/** Runs a request's callback steps on [executor]. */
class RequestListener(val callback: RequestCallback, val request: Any?, private val executor: Executor) {
    fun dispatch(task: Runnable, name: String) = executor.execute(task)

    fun post(name: String, task: Runnable) = executor.execute(task)
}

class ChannelRequest(var channel: ReadableByteChannel?, val listener: RequestListener, val responseInfo: Any?) {
    var readCount = 0
    val state = AtomicInteger()
    var disconnected = false

    fun schedule(name: String, task: Runnable) = listener.post(name, task)
}

/** Disconnects the request. */
class RequestTask(private val request: ChannelRequest, kind: Int) : Runnable {
    override fun run() {
        request.disconnected = true
    }
}

/** Posts onSucceeded to the listener's callback. */
class ListenerTask(private val listener: RequestListener, private val info: Any?, kind: Int) : Runnable {
    override fun run() = listener.callback.onSucceeded(listener.request, info)
}
