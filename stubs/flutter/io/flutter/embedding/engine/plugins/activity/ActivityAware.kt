// Stand-in for the Flutter embedding, which no registry here serves: only what FyOverlayPlugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

/** Keeps the listeners added to it, so that the host can hand them the Activity's results as the engine does. */
class ActivityPluginBinding(val activity: Activity) {
  val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
  val requestPermissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

  fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
    activityResultListeners += listener
  }

  fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
    requestPermissionsResultListeners += listener
  }
}
