// Stand-in for the credential provider's cancellation check.
package cancellation

import android.os.CancellationSignal

object CancellationChecks {
    fun isCancelled(signal: CancellationSignal?) = signal?.isCanceled == true
}
