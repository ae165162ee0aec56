// Stand-in for the credential provider's begin-sign-in controller and the task that hands it a result.
package beginsignin

import credentialerrors.CredentialFailure

import java.util.concurrent.Executor

open class BeginSignInController(private val executor: Executor) {
    var failure: CredentialFailure? = null

    fun getExecutor() = executor
}

class BeginSignInResultTask(private val controller: BeginSignInController, private val failure: CredentialFailure, kind: Int) : Runnable {
    override fun run() {
        controller.failure = failure
    }
}
