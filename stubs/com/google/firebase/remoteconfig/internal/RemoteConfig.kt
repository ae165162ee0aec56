// Stand-in for Remote Config's fetch handler and realtime client: each runs the continuation that
// the caller handed in on the finished task.
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task

import java.util.Date

class ConfigFetchHandler(private val continuation: (Task<Any?>, Any) -> Any?) {
    companion object {
        fun c(handler: ConfigFetchHandler, time: Date, task: Task<Any?>) = handler.continuation(task, time)

        fun d(handler: ConfigFetchHandler, headers: HashMap<String, String>, task: Task<Any?>) = handler.continuation(task, headers)
    }
}

class ConfigRealtimeHttpClient(private val continuation: (Task<Any?>, Any) -> Any?) {
    companion object {
        fun a(client: ConfigRealtimeHttpClient, other: Task<Any?>, task: Task<Any?>) = client.continuation(task, other)
    }
}
