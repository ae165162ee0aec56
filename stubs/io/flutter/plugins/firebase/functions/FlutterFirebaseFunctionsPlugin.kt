// Stand-in for the Functions Flutter plugin: it answers the pending call with the task's outcome.
package io.flutter.plugins.firebase.functions

import com.google.android.gms.tasks.Task

import functions.PendingCall

import io.flutter.plugins.firebase.answer

class FlutterFirebaseFunctionsPlugin {
    companion object {
        fun b(call: PendingCall, plugin: FlutterFirebaseFunctionsPlugin, task: Task<*>) = answer(call.result, "firebase_functions", task)
    }
}
