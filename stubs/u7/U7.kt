// Stand-in for the sharer and its success manager (the done flag and the pending callback).
package u7

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

class ShareSuccessManager {
    val b = AtomicBoolean()
    var a: MethodChannel.Result? = null
}

class a_2(val b: ShareSuccessManager)
