// Stand-in helper for the Firebase Flutter plugins: answers a method call with a task's value or failure.
package io.flutter.plugins.firebase

import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodChannel

fun answer(result: MethodChannel.Result, code: String, task: Task<*>) {
    val failure = task.exception
    if (failure == null) result.success(task.result) else result.error(code, failure.message, null)
}
