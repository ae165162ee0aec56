// Stand-in for the Functions plugin's pending call and the result it answers.
package functions

import io.flutter.plugin.common.MethodChannel

class PendingCall(val result: MethodChannel.Result)
