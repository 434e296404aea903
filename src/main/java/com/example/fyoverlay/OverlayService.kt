package com.example.fyoverlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ServiceCompat

/**
 * Shows the floating button and the result panel as overlay windows over other apps, and holds the
 * screen capture. The plugin and CapturePermissionActivity drive it with the actions below.
 */
class OverlayService : Service() {
  companion object {
    private const val NOTIFICATION_ID = 1001
    private const val CHANNEL_ID = "fyoverlay"
    private var instance: OverlayService? = null

    @JvmStatic fun isServiceRunning() = instance != null
    @JvmStatic fun isOverlayShowing() = instance?.button?.isAttachedToWindow == true
    @JvmStatic fun isCapturing() = false
  }

  private lateinit var windowManager: WindowManager
  private var button: Button? = null
  private var panel: TextView? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    windowManager = getSystemService(WindowManager::class.java)!!
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      null -> {
        startInForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        showButton()
      }
      "ACTION_SHOW_RESULT" -> showResult(intent.getSerializableExtra("result_model") as? Map<*, *> ?: emptyMap<String, Any?>())
      "ACTION_DISMISS_RESULT" -> dismissResult()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    button?.let { windowManager.removeView(it) }
    button = null
    dismissResult()
    instance = null
    super.onDestroy()
  }

  private fun startInForeground(type: Int) {
    val nm = getSystemService(NotificationManager::class.java)!!
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Overlay", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_view)
      .setContentTitle("Overlay is running")
      .build()
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
  }

  private fun overlayParams(width: Int, gravity: Int) = WindowManager.LayoutParams(
    width, WindowManager.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT
  ).also { it.gravity = gravity }

  private fun showButton() {
    if (button != null) return
    val b = Button(this)
    b.text = "FY"
    windowManager.addView(b, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    button = b
  }

  // One "key: value" a line; a tap on the panel closes it.
  private fun showResult(model: Map<*, *>) {
    dismissResult()
    val view = TextView(this)
    view.text = model.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    view.setTextColor(Color.BLACK)
    view.setBackgroundColor(Color.WHITE)
    view.setPadding(24, 24, 24, 24)
    view.setOnClickListener { dismissResult() }
    windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM))
    panel = view
  }

  private fun dismissResult() {
    panel?.let { windowManager.removeView(it) }
    panel = null
  }
}
