/*
 * Connects the Flutter "fyoverlay" method channel to an Android OverlayService. Each Dart call is
 * either answered on the spot (permission checks, settings pages) or turned into an Intent with an
 * action string and extras that is sent to the service. A second channel, "fyoverlay/events", puts
 * its sink into EventBridge so that status maps such as overlay_started reach Dart. Screen capture
 * and the notification permission finish in two steps: the call stores state, and onActivityResult
 * or onRequestPermissionsResult completes it later. The notice and cdnBase values cached by init
 * fill empty fields only in later showSearchResult calls.
 */
package com.example.fyoverlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class FyOverlayPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
  PluginRegistry.ActivityResultListener,
  PluginRegistry.RequestPermissionsResultListener{
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Set in onAttachedToEngine and cleared in onDetachedFromEngine; the service starts go through
   * it with ?. calls.
   */
  private var context: Context? = null       // ApplicationContext
  /**
   * Non-null only between an attach or reattach and the matching detach callback.
   * startActivityForResult and runtime permission requests need it, while the settings pages fall
   * back to context.
   */
  private var activity: Activity? = null     // Attached Activity

  /**
   * Request codes let onActivityResult and onRequestPermissionsResult pick out their own replies
   * and return false for all others, so other listeners on the same Activity still receive theirs.
   */
  private val REQUEST_CODE_CAPTURE = 10086
  private val REQUEST_CODE_NOTIF = 10087
  private var eventChannel: EventChannel? = null

  // 缓存 init 传入的 notice / cdnBase 配置，供 showSearchResult 补全
  private val searchConfig = HashMap<String, Any>()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext          // ApplicationContext
    // The channel name must match the one used on the Dart side, and onMethodCall receives every
    // call made on it.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fyoverlay")
    channel.setMethodCallHandler(this)
    // 事件通道（悬浮按钮状态等回传）
    val ec = EventChannel(flutterPluginBinding.binaryMessenger, "fyoverlay/events")
    // Only one sink is kept. onListen replaces it and onCancel clears it, so events go to
    // whichever Dart subscription listened last.
    ec.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        EventBridge.sink = events
      }
      override fun onCancel(arguments: Any?) {
                EventBridge.sink = null
      }
    })
    eventChannel = ec
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "isOverlayPermissionGranted" -> {
        // 仅做权限检查
        val granted = Settings.canDrawOverlays(context)
        result.success(granted)
      }
      // ====== 打开系统“悬浮窗权限”设置页 ======
      "requestOverlayPermission" -> {
        // The Activity is preferred when present. FLAG_ACTIVITY_NEW_TASK is added because ctx may
        // be the application context, which cannot start an activity without it.
        val ctx: Context? = activity ?: context
        val pkg = ctx?.packageName
        try {
          val uri = Uri.parse("package:" + pkg)
          val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          ctx?.startActivity(intent)
        } catch (_: Exception) {
          // 兜底：MIUI 专用入口
          try {
            // This branch runs only when the standard settings intent throws, for example when no
            // activity handles it.
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", pkg)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx?.startActivity(intent)
          } catch (_: Exception) {}
        }
        // This is read right after the settings page is launched, so it reflects the state before
        // the user acts; a later isOverlayPermissionGranted call sees the user's choice.
        result.success(Settings.canDrawOverlays(context))
      }
      // ====== 展示搜索结果 ======
      "showSearchResult" -> {
        // 将 Dart 端的结构化结果透传给 OverlayService 进行展示
        @Suppress("UNCHECKED_CAST")
        val model = (call.arguments as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()

        // 如果用户未在 model 中提供 notice，则使用 init 时保存的 searchConfig
        val savedNotice = (searchConfig["notice"] as? String)?.trim().orEmpty()
        // Example: init stored notice "A". A model notice of "  " trims to empty and becomes "A",
        // while a model notice of "B" stays "B". A non-string notice also reads as empty and is
        // replaced.
        val modelNotice = (model["notice"] as? String)?.trim().orEmpty()
        if (modelNotice.isEmpty() && savedNotice.isNotEmpty()) {
          model["notice"] = savedNotice
        }

        // 同样处理 cdnBase
        val savedCdn = (searchConfig["cdnBase"] as? String)?.trim().orEmpty()
        val modelCdn = (model["cdnBase"] as? String)?.trim().orEmpty()
        if (modelCdn.isEmpty() && savedCdn.isNotEmpty()) {
          model["cdnBase"] = savedCdn
        }

        val svc = Intent(context, OverlayService::class.java)
        svc.action = "ACTION_SHOW_RESULT"
        // Copied into a HashMap so the Serializable putExtra overload applies; the service reads
        // it back under result_model.
        svc.putExtra("result_model", HashMap(model))
        context?.startService(svc)
        result.success(null)
      }
      // ====== 开关/停止悬浮按钮 ======
      "startOverlayButton" -> {
        // 先检查悬浮窗权限
        if (!Settings.canDrawOverlays(context)) {
          // 事件通知 UI 引导去授权
          EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_permission_missing"))
          // The event is sent before the error so a listening UI can guide the user to grant the
          // permission even if Dart ignores the error.
          result.error("NO_PERMISSION", "Overlay permission not granted", null)
          return
        }

        // 若服务或悬浮已存在，则避免重复启动
        if (OverlayService.isOverlayShowing() || OverlayService.isServiceRunning()) {
          EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_already_active"))
          result.success(null)
          return
        }

        @Suppress("UNCHECKED_CAST")
        val args = (call.arguments as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        val svc = Intent(context, OverlayService::class.java).apply {
          putExtra("config", HashMap(args))
        }
        // 以前台服务方式启动
        context?.let { ContextCompat.startForegroundService(it, svc) }
        EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_started"))
        result.success(null)
      }
      "stopOverlayButton" -> {
        // Stops the service directly rather than sending an action, and overlay_stopped is sent
        // even if the service was not running.
        context?.stopService(Intent(context, OverlayService::class.java))
        EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_stopped"))
        result.success(null)
      }
      // 悬浮按钮是否激活（需要 悬浮权限 + 服务运行 + 悬浮显示）
      "isOverlayButtonActive" -> {
        val ctx: Context? = activity ?: context
        val hasPerm = Settings.canDrawOverlays(ctx)
        // True only when all three hold. For example, permission granted and service running but
        // overlay not showing gives false.
        val activeState = hasPerm && OverlayService.isOverlayShowing() && OverlayService.isServiceRunning()
        result.success(activeState)
      }
      // ====== 屏幕录制（投屏）授权 ======
      "startScreenCapture" -> {
        // 1) 缓存 Dart 传来的配置
        @Suppress("UNCHECKED_CAST")
        val config = (call.arguments as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // Kept until the consent prompt returns, and a second call before then replaces it.
        pendingCaptureConfig = HashMap(config)
        // 2) 请求 MediaProjection 屏幕录制授权
        val mpm = context?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Opens the system consent dialog, whose answer arrives in onActivityResult under
        // REQUEST_CODE_CAPTURE. Success here only means the prompt was requested, and nothing is
        // shown when no Activity is attached.
        val intent = mpm.createScreenCaptureIntent()
        activity?.startActivityForResult(intent, REQUEST_CODE_CAPTURE)
        result.success(null)
      }
      // ====== 停止投屏 ======
      "stopScreenCapture" -> {
        val svc = Intent(context, OverlayService::class.java).apply {
          action = "ACTION_STOP_CAPTURE"
        }
        context?.startService(svc)
        result.success(null)
      }
      // ====== 截图 ======
      "captureScreenshot" -> {
        // Fails at once when no projection is active, so the service is never asked for a frame it
        // cannot take.
        if (!OverlayService.isCapturing()) {
          result.error("PROJECTION_NOT_ACTIVE", "Screen capture is not active; call startScreenCapture first", null)
          return
        }
        // 使用 ResultReceiver 接收截图结果
        val svc = Intent(context, OverlayService::class.java).apply {
          action = "ACTION_CAPTURE_ONCE"
          // Runs on the main looper and completes the Flutter result with the "bytes" array, or
          // null when the bundle lacks it. This branch replies only from this callback.
          putExtra("result_receiver", object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
              val bytes = resultData?.getByteArray("bytes")
              result.success(bytes)
            }
          })
        }
        context?.startService(svc)
      }
      // ====== 请求通知权限（Android 13+） ======
      "requestNotificationPermission" -> {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          val act = activity
          if (act == null) {
            // 无 Activity 环境下无法请求，直接返回 false（后续可在前台再次调用）
            result.success(false)
          } else {
            val already = ContextCompat.checkSelfPermission(
              act, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (already) {
              result.success(true)
            } else {
              // Stored so onRequestPermissionsResult can complete it; this branch itself does not
              // reply.
              pendingNotifResult = result
              ActivityCompat.requestPermissions(
                act,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_NOTIF
              )
            }
          }
        } else {
          // Android 13 以下无需运行时申请
          result.success(true)
        }
      }
      // ====== 查询是否正在投屏 ======
      "isScreenCaptureActive" -> {
        result.success(OverlayService.isCapturing())
      }
      // ====== 打开通知设置页 ======
      "openNotificationSettings" -> {
        val ctx: Context? = activity ?: context
        val pkg = ctx?.packageName
        try {
          // From API 26 the settings screen takes the package from the EXTRA_APP_PACKAGE key;
          // older releases read app_package and app_uid.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
              putExtra("android.provider.extra.APP_PACKAGE", pkg)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx?.startActivity(intent)
          } else {
            // Android 8 以下通过 app_package / app_uid 定位应用
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
              putExtra("app_package", pkg)
              putExtra("app_uid", ctx?.applicationInfo?.uid)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx?.startActivity(intent)
          }
        } catch (_: Exception) {
          // 兜底到应用详情设置页
          try {
            // Used when the notification settings intent throws; the app details page also leads
            // to notification settings.
            val uri = Uri.parse("package:" + pkg)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).apply {
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx?.startActivity(intent)
          } catch (_: Exception) {}
        }
        result.success(null)
      }
      "init" -> {
        // 接收并缓存提示接口相关配置（仅收集不做出网）
        @Suppress("UNCHECKED_CAST")
        val args = (call.arguments as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // Only non-blank values overwrite the cache. For example, init with cdnBase " " after an
        // earlier "x" keeps "x".
        val initNotice = (args["notice"] as? String)?.trim().orEmpty()
        if (initNotice.isNotEmpty()) searchConfig["notice"] = initNotice
        val initCdnBase = (args["cdnBase"] as? String)?.trim().orEmpty()
        if (initCdnBase.isNotEmpty()) searchConfig["cdnBase"] = initCdnBase
        result.success(null)
      }
      "showError" -> {
        // 交给服务 ACTION_SHOW_RESULT 统一展示
        @Suppress("UNCHECKED_CAST")
        val args = (call.arguments as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // Shares the show-result action with showSearchResult, but without the notice and cdnBase
        // fill-in.
        val svc = Intent(context, OverlayService::class.java)
        svc.action = "ACTION_SHOW_RESULT"
        svc.putExtra("result_model", HashMap(args))
        context?.startService(svc)
        result.success(null)
      }
      // 当用户关闭时，关闭结果展示
      "dismissResult" -> {
        // 通知服务关闭结果展示
        val svcDismiss = Intent(context, OverlayService::class.java).apply {
          action = "ACTION_DISMISS_RESULT"
        }
        context?.startService(svcDismiss)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // After this no further calls or subscriptions reach this instance; searchConfig and the
    // pending fields stay in memory.
    channel.setMethodCallHandler(null)
    eventChannel?.setStreamHandler(null) // 断开事件通道
    eventChannel = null
    context = null
  }

  // region ActivityAware implementation ----------------------------------------------------
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Both listeners are registered so capture consent and permission replies from this Activity
    // reach the plugin.
    binding.addActivityResultListener(this)
    // 注册权限回调监听器
    binding.addRequestPermissionsResultListener(this)
  }

  /**
   * Listeners are not removed here; reattaching registers them again on the new binding.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
  // endregion

  // region ActivityResultListener implementation ------------------------------------------
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // A refused or cancelled prompt falls through to false and sends no event, so Dart can only
    // learn of it through isScreenCaptureActive.
    if (requestCode == REQUEST_CODE_CAPTURE) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        val service = Intent(context, OverlayService::class.java).apply {
          action = "ACTION_START_CAPTURE"
          // The consent intent and result code are what the service needs to obtain the
          // MediaProjection; pendingCaptureConfig carries the options from startScreenCapture.
          putExtra("capture_intent", data)
          putExtra("capture_result_code", resultCode)
          putExtra("config", pendingCaptureConfig) // 传入 startScreenCapture 时缓存的配置
        }
        context?.let { ContextCompat.startForegroundService(it, service) }
        // 事件回传：开始投屏
        EventBridge.send(mapOf("type" to "onStatus", "status" to "capture_started"))
        return true
      }
    }
    return false
  }
  // endregion
  private var pendingCaptureConfig = HashMap<String, Any?>()
  // 存储通知权限的请求结果
  private var pendingNotifResult: Result? = null

  // 权限回调处理（通知权限）
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    if (requestCode == REQUEST_CODE_NOTIF) {
      // An empty grantResults, as with an interrupted request, counts as denied.
      val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
      // 若 Dart 端在等待结果，直接回传
      pendingNotifResult?.success(granted)
      // Cleared so a later callback cannot answer the same Result twice.
      pendingNotifResult = null

      // 若拒绝且系统不再显示申请说明（如已选“不再提醒”），回传状态并引导到系统通知设置
      if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val act = activity
        // A denial with no rationale to show usually means the system will not prompt again, so
        // the user is sent to settings. Without an Activity, the rationale counts as false.
        val shouldShowRationale = if (act != null) {
          ActivityCompat.shouldShowRequestPermissionRationale(act, android.Manifest.permission.POST_NOTIFICATIONS)
        } else false

        if (!shouldShowRationale) {
          EventBridge.send(mapOf("type" to "onStatus", "status" to "notification_permission_missing"))
          // 直接打开“应用通知设置”页面
          val ctx: Context? = act ?: context
          val pkg = ctx?.packageName
          try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                putExtra("android.provider.extra.APP_PACKAGE", pkg)
              }
            } else {
              Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                putExtra("app_package", pkg)
                putExtra("app_uid", ctx?.applicationInfo?.uid)
              }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx?.startActivity(intent)
          } catch (_: Exception) {
            // 兜底到应用详情
            try {
              val uri = Uri.parse("package:" + pkg)
              val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              }
              ctx?.startActivity(intent)
            } catch (_: Exception) {}
          }
        }
      }
      // 标记该回调已被处理
      return true
    }
    // Other request codes are left for the other listeners on the Activity.
    return false
  }
}
