/*
 * Drives FyOverlayPlugin end to end through FlutterHost: each test sends method calls as the
 * engine would, then checks the replies, the status events, the overlay windows and the service's
 * state. Overlay permission is off unless a test turns it on with
 * ShadowSettings.setCanDrawOverlays. The After hook destroys any service that the host started,
 * which also clears OverlayService's static instance. Captured pixels come from the
 * ShadowScreenImageReader stub, so they can be compared with screenPixel.
 */
package com.example.fyoverlay

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import stubs.ShadowScreenImageReader.Companion.screenPixel

@RunWith(RobolectricTestRunner::class)
class FyOverlayPluginTest {
  private val host = FlutterHost()
  /**
   * The shape of each status event; for example, status("overlay_started") is {type=onStatus,
   * status=overlay_started}.
   */
  private fun status(name: String) = mapOf("type" to "onStatus", "status" to name)

  @After
  fun stopService() {
    // Destroying the service runs onDestroy, which removes the windows, stops the capture and
    // clears the static instance that isServiceRunning reads.
    host.service?.destroy()
  }

  @Test
  fun eventsReachTheListenerOnTheMainLooperUntilCancelled() {
    EventBridge.send("first")
    // EventBridge posts to the main looper, so nothing arrives until the looper is idled.
    assertEquals(listOf<Any?>(), host.events)
    ShadowLooper.idleMainLooper()
    assertEquals(listOf<Any?>("first"), host.events)

    (host.messenger.handlers["fyoverlay/events"] as EventChannel.StreamHandler).onCancel(null)
    EventBridge.send("second")
    ShadowLooper.idleMainLooper()
    assertEquals(listOf<Any?>("first"), host.events)

    host.stopEngine()
    // Detaching from the engine removes the method channel's handler from the messenger.
    assertFalse(host.messenger.handlers.containsKey("fyoverlay"))
  }

  @Test
  fun platformVersionAndUnknownMethods() {
    assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion"))
    // The host turns a notImplemented reply into this string.
    assertEquals("notImplemented", host.call("noSuchMethod"))
  }

  @Test
  fun requestOverlayPermissionOpensTheSettingsPageAndAnswersThePermissionAsItStands() {
    assertEquals(false, host.call("isOverlayPermissionGranted"))
    // Answers false because the permission is checked as it stands; the host turns it on when the
    // page starts, so the next check is true.
    assertEquals(false, host.call("requestOverlayPermission"))
    val page = host.startedActivities.single()
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.action)
    assertEquals("package:${host.app.packageName}", page.dataString)
    assertEquals(true, host.call("isOverlayPermissionGranted"))
  }

  @Test
  fun requestOverlayPermissionFallsBackToTheMiuiPageWhenTheSettingsPageIsMissing() {
    // With checkActivities on, starting an intent that no activity resolves fails, and that is how
    // the settings page is made missing.
    shadowOf(host.app).checkActivities(true)
    val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
    // The MIUI editor is registered under this action with the default category, so the fallback
    // intent resolves to it.
    val filter = IntentFilter("miui.intent.action.APP_PERM_EDITOR").apply { addCategory(Intent.CATEGORY_DEFAULT) }
    shadowOf(host.app.packageManager).addActivityIfNotPresent(miui)
    shadowOf(host.app.packageManager).addIntentFilterForActivity(miui, filter)
    host.call("requestOverlayPermission")
    val page = host.startedActivities.single()
    assertEquals(miui, page.component)
    assertEquals(host.app.packageName, page.getStringExtra("extra_pkgname"))
  }

  @Test
  fun showSearchResultFillsBlankValuesFromInit() {
    host.call("init", mapOf("notice" to "saved notice", "cdnBase" to "https://cdn.invalid/"))
    // A notice of only whitespace leaves "saved notice" in place, and cdnBase from the first init
    // is kept too.
    host.call("init", mapOf("notice" to "  "))
    // The blank notice is filled from init, but the call's own cdnBase wins over init's, which
    // gives the three lines checked below.
    host.call("showSearchResult", mapOf("title" to "Moon", "notice" to " ", "cdnBase" to "https://own.invalid/"))
    val lines = host.windowTexts().single().lines().toSet()
    assertEquals(setOf("title: Moon", "notice: saved notice", "cdnBase: https://own.invalid/"), lines)
  }

  @Test
  fun showErrorShowsThePanelThatATapOrDismissResultCloses() {
    host.call("showError", mapOf("error" to "offline"))
    assertEquals(listOf("error: offline"), host.windowTexts())
    host.windows().single().performClick()
    assertEquals(listOf<String>(), host.windowTexts())

    host.call("showError", mapOf("error" to "offline"))
    host.call("dismissResult")
    assertEquals(listOf<String>(), host.windowTexts())
  }

  @Test
  fun startOverlayButtonWithoutPermissionFailsAndTellsTheListener() {
    // Without overlay permission the call fails and no service is started.
    assertEquals("error NO_PERMISSION", host.call("startOverlayButton"))
    assertEquals(listOf<Any?>(status("overlay_permission_missing")), host.events)
    assertFalse(OverlayService.isServiceRunning())
  }

  @Test
  fun overlayButtonStartsOnceAndStops() {
    ShadowSettings.setCanDrawOverlays(true)
    host.call("startOverlayButton", mapOf("size" to 48))
    assertEquals(listOf("FY"), host.windowTexts())
    assertEquals(true, host.call("isOverlayButtonActive"))
    // A plain start uses the special-use type; a capture would switch it to the media projection
    // type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, host.service!!.get().foregroundServiceType)

    // A second start while the service runs adds no second button and reports
    // overlay_already_active.
    host.call("startOverlayButton")
    host.call("stopOverlayButton")
    assertEquals(listOf<Any?>(status("overlay_started"), status("overlay_already_active"), status("overlay_stopped")), host.events)
    assertEquals(listOf<String>(), host.windowTexts())
    assertFalse(OverlayService.isServiceRunning())
    assertEquals(false, host.call("isOverlayButtonActive"))
  }

  @Test
  fun notificationPermissionIsRequestedAndAnswered() {
    // The host grants permission requests by default, so this resolves to true.
    assertEquals(true, host.call("requestNotificationPermission"))
    host.call("openNotificationSettings")
    assertEquals(host.app.packageName, host.startedActivities.single().getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun deniedNotificationPermissionOpensTheSettingsOnlyWithoutRationale() {
    // Denied with a rationale to show: the call answers false, sends no event and opens no page.
    host.grantPermissions = false
    val permission = android.Manifest.permission.POST_NOTIFICATIONS
    shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
    assertEquals(false, host.call("requestNotificationPermission"))
    assertTrue(host.events.isEmpty() && host.startedActivities.isEmpty())

    // Denied with no rationale to show: the plugin reports notification_permission_missing and
    // opens the app's notification settings.
    shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(permission, false)
    assertEquals(false, host.call("requestNotificationPermission"))
    assertEquals(listOf<Any?>(status("notification_permission_missing")), host.events)
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", host.startedActivities.single().action)
  }

  @Test
  fun notificationPermissionWithoutAnActivityIsFalse() {
    // With no activity attached, the call answers false.
    host.plugin.onDetachedFromActivity()
    assertEquals(false, host.call("requestNotificationPermission"))
  }

  @Test
  fun screenCaptureGivesTheRoiOfTheFrameUntilStopped() {
    // Capturing before any projection gives an error, not an empty result.
    assertEquals("error PROJECTION_NOT_ACTIVE", host.call("captureScreenshot"))
    val roi = mapOf("left" to 10, "top" to 20, "width" to 50, "height" to 40)
    // A HashMap like those that Dart's codec gives: a 320x200 frame at dpi 160, with a 50x40 roi
    // at (10, 20).
    host.call("startScreenCapture", hashMapOf("width" to 320, "height" to 200, "dpi" to 160, "roi" to roi))
    assertEquals(listOf<Any?>(status("capture_started")), host.events)
    assertEquals(true, host.call("isScreenCaptureActive"))
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, host.service!!.get().foregroundServiceType)

    val png = ImageIO.read(ByteArrayInputStream(host.call("captureScreenshot") as ByteArray))
    assertEquals(50 to 40, png.width to png.height)
    // Pixel (x, y) of the PNG is screen pixel (10 + x, 20 + y); for example, (17, 39) maps to
    // screenPixel(27, 59).
    for ((x, y) in listOf(0 to 0, 49 to 0, 17 to 39)) assertEquals(screenPixel(10 + x, 20 + y), png.getRGB(x, y))

    host.call("stopScreenCapture")
    assertEquals(false, host.call("isScreenCaptureActive"))
    // The service keeps running after the capture stops.
    assertTrue(OverlayService.isServiceRunning())
    assertEquals("error PROJECTION_NOT_ACTIVE", host.call("captureScreenshot"))
  }

  @Test
  fun aCancelledOrForeignConsentResultStartsNothing() {
    // Neither a cancelled result nor an OK result under request code 1 is handled, and no service
    // is started.
    assertFalse(host.plugin.onActivityResult(10086, Activity.RESULT_CANCELED, null))
    assertFalse(host.plugin.onActivityResult(1, Activity.RESULT_OK, host.consent()))
    assertNull(shadowOf(host.app).nextStartedService)

    val activity = Robolectric.buildActivity(CapturePermissionActivity::class.java).setup().get()
    val dialog = shadowOf(activity).nextStartedActivityForResult.intent
    // Cancelling the consent dialog finishes the activity without starting capture.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null)
    assertTrue(activity.isFinishing)
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test
  fun buttonTapAsksForConsentWithoutCaptureAndReportsWithIt() {
    ShadowSettings.setCanDrawOverlays(true)
    host.call("startOverlayButton")
    // Without a capture, the tap opens CapturePermissionActivity, which the host answers with
    // consent, so capture is on once the host settles.
    host.tap()
    val asked = host.startedActivities.single()
    assertEquals(CapturePermissionActivity::class.java.name, asked.component?.className)
    assertTrue(asked.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertTrue(OverlayService.isCapturing())
    assertTrue(host.capturePermission!!.isFinishing)

    val dm = host.app.resources.displayMetrics
    val png = ImageIO.read(ByteArrayInputStream(host.call("captureScreenshot") as ByteArray))
    // With no size in the config, the frame takes the display's size.
    assertEquals(dm.widthPixels to dm.heightPixels, png.width to png.height)

    // With a live capture, the tap reports overlay_clicked instead of asking for consent again.
    host.tap()
    assertEquals(status("overlay_clicked"), host.events.last())
  }
}
