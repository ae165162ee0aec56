// Stand-in for the Firestore Flutter plugin: it keeps started transactions by id.
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.Transaction

class FlutterFirebaseFirestorePlugin {
    val transactions = HashMap<String, Transaction>()

    companion object {
        fun J(plugin: FlutterFirebaseFirestorePlugin, transactionId: String, transaction: Transaction) {
            plugin.transactions[transactionId] = transaction
        }
    }
}
