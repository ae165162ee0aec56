// Stand-in for the Firestore Flutter plugin's stream handlers.
package io.flutter.plugins.firebase.firestore.streamhandler

import com.google.firebase.firestore.Transaction

import io.flutter.plugin.common.EventChannel

class TransactionStreamHandler {
    fun interface OnTransactionStartedListener {
        fun onStarted(transaction: Transaction)
    }
}

/** Hands a failed bundle load on to the sink. */
class LoadBundleStreamHandler {
    companion object {
        fun a(handler: LoadBundleStreamHandler, sink: EventChannel.EventSink, e: Exception) =
            sink.error("firebase_firestore", e.message, null)
    }
}
