// Stand-in for Firestore's core transaction and its runner, which takes each finished task.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task

class Transaction

class TransactionRunner {
    val finished = ArrayList<Task<*>>()

    companion object {
        fun c(runner: TransactionRunner, userTask: Task<*>, task: Task<*>) {
            runner.finished.add(task)
        }

        fun a(runner: TransactionRunner, transaction: Transaction, task: Task<*>) {
            runner.finished.add(task)
        }
    }
}
