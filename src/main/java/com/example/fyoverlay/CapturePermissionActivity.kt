/*
 * Asks the user for screen-capture consent through MediaProjectionManager and, on approval, passes
 * the returned Intent, its result code and a default capture config to OverlayService as a
 * foreground-service start. The activity finishes after any result, approved or not.
 */
package com.example.fyoverlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat

class CapturePermissionActivity : Activity() {
    private val REQUEST_CODE_CAPTURE = 20001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val intent = mgr.createScreenCaptureIntent()
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_CODE_CAPTURE)
        } catch (e: Exception) {
            // If the projection service or its consent Intent can't be obtained, the activity
            // closes at once rather than staying open with nothing to wait for.
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // 交给服务，带上默认配置
            val start = Intent(this, OverlayService::class.java)
            start.action = "ACTION_START_CAPTURE"
            start.putExtra("capture_intent", data)
            start.putExtra("capture_result_code", resultCode)
            // 默认配置：使用屏幕尺寸
            val dm: DisplayMetrics = resources.displayMetrics
            // The config takes the current display's pixel size and density. For example, a
            // 1080x2400 screen gives width 1080 and height 2400. The fps value is fixed at 3.
            start.putExtra(
                "config",
                hashMapOf(
                    "width" to dm.widthPixels,
                    "height" to dm.heightPixels,
                    "dpi" to dm.densityDpi,
                    "fps" to 3,
                    "roi" to null,
                    "preferChinese" to true
                )
            )
            ContextCompat.startForegroundService(this, start)
        }
        finish()
    }
}
