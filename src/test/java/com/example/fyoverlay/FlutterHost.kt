package com.example.fyoverlay

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.StandInProjection

/**
 * Plays the Flutter engine's part for FyOverlayPlugin, and the system's as a device would, under
 * Robolectric: it delivers method calls on `fyoverlay`, listens on `fyoverlay/events`, runs
 * OverlayService for the intents the code sends and answers what the code asks of the system.
 */
class FlutterHost(private val print: (String) -> Unit = {}) {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val binding = ActivityPluginBinding(activity)
  val events = mutableListOf<Any?>()
  val startedActivities = mutableListOf<Intent>()
  /** What the user answers to a runtime permission request. */
  var grantPermissions = true
  val messenger = BinaryMessenger()
  val plugin = FyOverlayPlugin()
  var service: ServiceController<OverlayService>? = null
  private var startId = 0
  private var lastPermissionRequest: Any? = null
  /** The CapturePermissionActivity that waits for the consent dialog's answer. */
  var capturePermission: CapturePermissionActivity? = null

  init {
    plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    plugin.onAttachedToActivity(binding)
    (messenger.handlers["fyoverlay/events"] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) {
        events += event
        print("  event: $event")
      }
    })
  }

  /** Delivers a call as the engine does and runs the system until it settles; gives the result, "error CODE" or "notImplemented". */
  fun call(method: String, arguments: Any? = null): Any? {
    var reply: Any? = "no reply"
    val handler = messenger.handlers["fyoverlay"] as MethodChannel.MethodCallHandler
    handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
      override fun notImplemented() { reply = "notImplemented" }
    })
    settle()
    return reply
  }

  /** The overlay windows on the screen. */
  fun windows(): List<View> {
    val wm = app.getSystemService(WindowManager::class.java)
    return Shadow.extract<ShadowWindowManagerImpl>(wm).views
      .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
  }

  fun windowTexts() = windows().map { (it as TextView).text.toString() }

  /** The result of an accepted capture consent dialog, with the stand-in system's projection token. */
  fun consent(): Intent = Intent().putExtras(Bundle().apply {
    putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, StandInProjection())
  })

  /** Clicks the floating button. */
  fun tap() {
    windows().filterIsInstance<Button>().single().performClick()
    settle()
  }

  fun stopEngine() {
    plugin.onDetachedFromActivity()
    plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
  }

  /** Runs the main looper and answers started services and activities until nothing new comes. */
  fun settle() {
    val shadowApp = shadowOf(app)
    val shadowActivity = shadowOf(activity)
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowApp.nextStartedService
      if (started != null) {
        val controller = service ?: Robolectric.buildService(OverlayService::class.java, started).create()
        service = controller
        controller.get().onStartCommand(started, 0, ++startId)
        continue
      }
      if (shadowApp.nextStoppedService != null) {
        service?.destroy()
        service = null
        continue
      }
      val opened = shadowApp.nextStartedActivity
      if (opened != null) {
        val forResult = shadowActivity.peekNextStartedActivityForResult()?.takeIf { it.intent === opened }
        if (forResult != null) shadowActivity.nextStartedActivityForResult
        when {
          // Answered below, from the request that the activity keeps.
          opened.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}
          // The user accepts the capture consent dialog: the result goes to the activity that asked.
          opened.filterEquals(app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) -> {
            print("  capture consent: accepted")
            val asker = capturePermission?.takeIf { !it.isFinishing }
            if (asker != null) {
              shadowOf(asker).receiveResult(opened, Activity.RESULT_OK, consent())
            } else {
              binding.activityResultListeners.forEach { it.onActivityResult(forResult!!.requestCode, Activity.RESULT_OK, consent()) }
            }
          }
          else -> {
            startedActivities += opened
            print("  started activity: ${opened.action ?: opened.component?.className} ${opened.data ?: ""}")
            // The user turns the permission on at the overlay settings page.
            if (opened.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ShadowSettings.setCanDrawOverlays(true)
            if (opened.component?.className == CapturePermissionActivity::class.java.name) {
              capturePermission = Robolectric.buildActivity(CapturePermissionActivity::class.java, opened).setup().get()
            }
          }
        }
        continue
      }
      val request = shadowActivity.lastRequestedPermission
      if (request == null || request === lastPermissionRequest) return
      lastPermissionRequest = request
      val answer = if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
      if (grantPermissions) shadowApp.grantPermissions(*request.requestedPermissions)
      print("  permission request ${request.requestedPermissions.toList()}: ${if (grantPermissions) "granted" else "denied"}")
      binding.requestPermissionsResultListeners.forEach {
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
      }
    }
  }
}
