// Stand-in for the Messaging Flutter plugin: it answers the result with the task's outcome.
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.answer

class FlutterFirebaseMessagingPlugin {
    companion object {
        fun q(plugin: FlutterFirebaseMessagingPlugin, result: MethodChannel.Result, task: Task<*>) = answer(result, "firebase_messaging", task)
    }
}
