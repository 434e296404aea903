// Stand-in for the Flutter embedding, which no registry here serves: only what FyOverlayPlugin calls.
package io.flutter.plugin.common

import android.content.Intent

/** Holds each channel's handler under the channel's name, for the host to deliver calls to. */
class BinaryMessenger {
  val handlers = HashMap<String, Any>()

  fun setMessageHandler(channel: String, handler: Any?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  /**
   * Stores the handler itself under the channel name, where Flutter's MethodChannel registers a
   * wrapper that decodes binary messages.
   */
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
  }
}

interface PluginRegistry {
  interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  }

  interface RequestPermissionsResultListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
  }
}
