// Stand-in for the task that posts onReadCompleted to an HTTP request's callback.
package com.google.firebase.crashlytics.internal.concurrency

import httpengine.RequestListener

import java.nio.ByteBuffer

class a_2(private val listener: RequestListener, private val info: Any?, private val buffer: ByteBuffer, kind: Int) : Runnable {
    override fun run() = listener.callback.onReadCompleted(listener.request, info, buffer)
}
