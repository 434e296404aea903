/*
 * Runs as a started service whose intent action picks the work: no action puts it in the
 * foreground and adds the floating button, and the named actions show or close the result panel or
 * start, stop or read the screen capture. A single static instance is set in onCreate and cleared
 * in onDestroy, and the companion's status checks read the live service's fields through it.
 * Capture state is three fields (projection, reader and virtualDisplay); startCapture sets them
 * together, and stopCapture clears them together, keyed on projection alone. captureOnce takes the
 * reader's newest frame, crops it to the roi that startCapture kept, and sends PNG bytes back
 * through a ResultReceiver.
 */
package com.example.fyoverlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ServiceCompat
import java.io.ByteArrayOutputStream

/**
 * Shows the floating button and the result panel as overlay windows over other apps, and holds the
 * screen capture. The plugin and CapturePermissionActivity drive it with the actions below.
 */
class OverlayService : Service() {
  companion object {
    private const val NOTIFICATION_ID = 1001
    private const val CHANNEL_ID = "fyoverlay"
    /**
     * The static checks below read the running service through this and give false while none
     * runs.
     */
    private var instance: OverlayService? = null

    @JvmStatic fun isServiceRunning() = instance != null
    /**
     * True only while the button view is attached to a window, so a removed button counts as not
     * showing.
     */
    @JvmStatic fun isOverlayShowing() = instance?.button?.isAttachedToWindow == true
    /**
     * Both the projection and its virtual display must be set; stopCapture clears projection
     * first, so a capture that is being stopped already reads false.
     */
    @JvmStatic fun isCapturing() = instance?.run { projection != null && virtualDisplay != null } == true
  }

  private lateinit var windowManager: WindowManager
  private var button: Button? = null
  private var panel: TextView? = null
  private var projection: MediaProjection? = null
  private var reader: ImageReader? = null
  private var virtualDisplay: VirtualDisplay? = null
  /**
   * The crop rectangle from the capture config, a map with optional left, top, width and height
   * numbers; null means the whole frame.
   */
  private var roi: Map<*, *>? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    windowManager = getSystemService(WindowManager::class.java)!!
  }

  @Suppress("DEPRECATION")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // No action is the plain start, with the special-use foreground type; startCapture later
      // calls startInForeground again with the media projection type.
      null -> {
        startInForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        showButton()
      }
      "ACTION_SHOW_RESULT" -> showResult(intent.getSerializableExtra("result_model") as? Map<*, *> ?: emptyMap<String, Any?>())
      "ACTION_DISMISS_RESULT" -> dismissResult()
      "ACTION_START_CAPTURE" -> startCapture(intent)
      "ACTION_STOP_CAPTURE" -> stopCapture()
      "ACTION_CAPTURE_ONCE" -> captureOnce(intent.getParcelableExtra("result_receiver"))
    }
    // If the process is killed, the system does not recreate the service on its own, so the button
    // comes back only from a new start.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Removes the button, then the panel, then any capture, before the instance is cleared, so the
    // status checks read false afterwards.
    button?.let { windowManager.removeView(it) }
    button = null
    dismissResult()
    stopCapture()
    instance = null
    super.onDestroy()
  }

  private fun startInForeground(type: Int) {
    val nm = getSystemService(NotificationManager::class.java)!!
    // Creating a channel that already exists does not fail, so this can run on each start; low
    // importance keeps the notification silent.
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Overlay", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_view)
      .setContentTitle("Overlay is running")
      .build()
    // On a service that is already in the foreground, this call changes its foreground type, as
    // startCapture does with the media projection type.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
  }

  /**
   * FLAG_NOT_FOCUSABLE leaves key input with the app underneath; the height wraps the content, and
   * the width and gravity come from the caller.
   */
  private fun overlayParams(width: Int, gravity: Int) = WindowManager.LayoutParams(
    width, WindowManager.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT
  ).also { it.gravity = gravity }

  private fun showButton() {
    // A second plain start keeps the existing button instead of adding another window.
    if (button != null) return
    val b = Button(this)
    b.text = "FY"
    // With a live capture a tap is reported to Dart; without one it asks for capture consent.
    b.setOnClickListener {
      if (isCapturing()) {
        EventBridge.send(mapOf("type" to "onStatus", "status" to "overlay_clicked"))
      } else {
        startActivity(Intent(this, CapturePermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }
    windowManager.addView(b, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    button = b
  }

  // One "key: value" a line; a tap on the panel closes it.
  private fun showResult(model: Map<*, *>) {
    // Removes any earlier panel first, so this service shows at most one panel.
    dismissResult()
    val view = TextView(this)
    // For {title=Moon, notice=hi} this gives two lines, "title: Moon" and "notice: hi", in the
    // map's iteration order.
    view.text = model.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    view.setTextColor(Color.BLACK)
    view.setBackgroundColor(Color.WHITE)
    view.setPadding(24, 24, 24, 24)
    view.setOnClickListener { dismissResult() }
    windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM))
    panel = view
  }

  private fun dismissResult() {
    // Does nothing when no panel is shown, so showResult and onDestroy can call it without a
    // check.
    panel?.let { windowManager.removeView(it) }
    panel = null
  }

  @Suppress("DEPRECATION")
  private fun startCapture(intent: Intent) {
    // Without the consent result there is nothing to build a projection from, and the call returns
    // before it changes the foreground type.
    val data = intent.getParcelableExtra<Intent>("capture_intent") ?: return
    val config = intent.getSerializableExtra("config") as? Map<*, *> ?: emptyMap<String, Any?>()
    // A media projection may only be held by a foreground service of the mediaProjection type.
    startInForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    // Releases any earlier capture before the new projection is made, so the service holds one
    // projection at a time.
    stopCapture()
    val mpm = getSystemService(MediaProjectionManager::class.java)!!
    // The result code defaults to 0 when the extra is absent; a null projection leaves capture off
    // while the service stays in the foreground.
    val mp = mpm.getMediaProjection(intent.getIntExtra("capture_result_code", 0), data) ?: return
    val dm = resources.displayMetrics
    // Sizes from Dart may be any Number and fall back to the display; for example, width 320,
    // height 200 and dpi 160 give a 320x200 reader.
    val width = (config["width"] as? Number)?.toInt() ?: dm.widthPixels
    val height = (config["height"] as? Number)?.toInt() ?: dm.heightPixels
    val dpi = (config["dpi"] as? Number)?.toInt() ?: dm.densityDpi
    // The callback must be registered before the virtual display is created. It tears down only
    // its own projection, not one started after it.
    mp.registerCallback(object : MediaProjection.Callback() {
      override fun onStop() {
        if (projection === mp) stopCapture()
      }
    }, Handler(Looper.getMainLooper()))
    // Holds at most two frames; acquireLatestImage in captureOnce takes the newest and drops older
    // ones.
    val r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    projection = mp
    reader = r
    // Kept for captureOnce; a roi that is not a map counts as absent.
    roi = config["roi"] as? Map<*, *>
    virtualDisplay = mp.createVirtualDisplay(
      "fyoverlay", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null
    )
  }

  private fun stopCapture() {
    val mp = projection ?: return
    // Cleared before mp.stop(), so the onStop callback finds projection !== mp and does not run
    // stopCapture again.
    projection = null
    virtualDisplay?.release()
    virtualDisplay = null
    reader?.close()
    reader = null
    mp.stop()
  }

  // The latest frame as PNG bytes, cropped to the roi kept inside the frame; no bytes without a frame.
  private fun captureOnce(receiver: ResultReceiver?) {
    val result = Bundle()
    reader?.acquireLatestImage()?.use { image ->
      val plane = image.planes[0]
      // Rows can be wider than the image: width 320 with pixelStride 4 and rowStride 1344 gives a
      // rowPadding of 64 bytes, which is 16 extra pixels, so the bitmap is made 336 wide to take
      // the buffer as it is.
      val rowPadding = plane.rowStride - plane.pixelStride * image.width
      val frame = Bitmap.createBitmap(image.width + rowPadding / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
      frame.copyPixelsFromBuffer(plane.buffer)
      fun roiValue(key: String) = (roi?.get(key) as? Number)?.toInt()
      // Clamped into the frame: on a 320-wide frame, left 10 with width 50 stays as given, while
      // left 400 becomes 319 and the width is then clamped to 1.
      val left = (roiValue("left") ?: 0).coerceIn(0, image.width - 1)
      val top = (roiValue("top") ?: 0).coerceIn(0, image.height - 1)
      val width = (roiValue("width") ?: image.width).coerceIn(1, image.width - left)
      val height = (roiValue("height") ?: image.height).coerceIn(1, image.height - top)
      val stream = ByteArrayOutputStream()
      // Cropping from the padded bitmap drops the padding columns, since width never exceeds
      // image.width - left.
      Bitmap.createBitmap(frame, left, top, width, height).compress(Bitmap.CompressFormat.PNG, 100, stream)
      result.putByteArray("bytes", stream.toByteArray())
    }
    // Code 0 is sent even when there is no frame; the bundle then has no "bytes" key.
    receiver?.send(0, result)
  }
}
