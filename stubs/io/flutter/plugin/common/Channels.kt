// Stand-in for Flutter's method channel result and event sink: the app side implements them.
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}

class EventChannel {
    interface EventSink {
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
