// Stand-in for the credential provider's sign-in-intent controller; it takes results as the
// begin-sign-in controller does.
package signinintent

import beginsignin.BeginSignInController
import beginsignin.BeginSignInResultTask

import java.util.concurrent.Executor

class SignInIntentController(executor: Executor) : BeginSignInController(executor)

typealias SignInIntentResultTask = BeginSignInResultTask
