// Stand-in for the share plugin: its sharer and the result it answers.
package b1

import io.flutter.plugin.common.MethodChannel

class a_2(val b: u7.a_2, val c: MethodChannel.Result)
