// Stand-in for Play services' tasks: a task completed by its source, and the listener interfaces.
package com.google.android.gms.tasks

class Task<T> internal constructor() {
    internal var value: Any? = null
    var exception: Exception? = null
        internal set

    @Suppress("UNCHECKED_CAST")
    val result: T get() = value as T
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) {
        task.value = result
    }

    fun setException(e: Exception) {
        task.exception = e
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}
