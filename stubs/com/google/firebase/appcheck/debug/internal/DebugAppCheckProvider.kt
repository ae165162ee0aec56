// Stand-in for App Check's debug provider: it keeps the failure that it is handed.
package com.google.firebase.appcheck.debug.internal

class DebugAppCheckProvider {
    var failure: Pair<String, Exception>? = null

    companion object {
        fun a(provider: DebugAppCheckProvider, debugSecret: String, e: Exception) {
            provider.failure = debugSecret to e
        }
    }
}
