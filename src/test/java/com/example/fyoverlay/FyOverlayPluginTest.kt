package com.example.fyoverlay

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FyOverlayPluginTest {
  private val host = FlutterHost()
  private fun status(name: String) = mapOf("type" to "onStatus", "status" to name)

  @After
  fun stopService() {
    host.service?.destroy()
  }

  @Test
  fun eventsReachTheListenerOnTheMainLooperUntilCancelled() {
    EventBridge.send("first")
    assertEquals(listOf<Any?>(), host.events)
    ShadowLooper.idleMainLooper()
    assertEquals(listOf<Any?>("first"), host.events)

    (host.messenger.handlers["fyoverlay/events"] as EventChannel.StreamHandler).onCancel(null)
    EventBridge.send("second")
    ShadowLooper.idleMainLooper()
    assertEquals(listOf<Any?>("first"), host.events)

    host.stopEngine()
    assertFalse(host.messenger.handlers.containsKey("fyoverlay"))
  }

  @Test
  fun platformVersionAndUnknownMethods() {
    assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion"))
    assertEquals("notImplemented", host.call("noSuchMethod"))
  }

  @Test
  fun requestOverlayPermissionOpensTheSettingsPageAndAnswersThePermissionAsItStands() {
    assertEquals(false, host.call("isOverlayPermissionGranted"))
    assertEquals(false, host.call("requestOverlayPermission"))
    val page = host.startedActivities.single()
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.action)
    assertEquals("package:${host.app.packageName}", page.dataString)
    assertEquals(true, host.call("isOverlayPermissionGranted"))
  }

  @Test
  fun requestOverlayPermissionFallsBackToTheMiuiPageWhenTheSettingsPageIsMissing() {
    shadowOf(host.app).checkActivities(true)
    val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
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
    host.call("init", mapOf("notice" to "  "))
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
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, host.service!!.get().foregroundServiceType)

    host.call("startOverlayButton")
    host.call("stopOverlayButton")
    assertEquals(listOf<Any?>(status("overlay_started"), status("overlay_already_active"), status("overlay_stopped")), host.events)
    assertEquals(listOf<String>(), host.windowTexts())
    assertFalse(OverlayService.isServiceRunning())
    assertEquals(false, host.call("isOverlayButtonActive"))
  }

  @Test
  fun notificationPermissionIsRequestedAndAnswered() {
    assertEquals(true, host.call("requestNotificationPermission"))
    host.call("openNotificationSettings")
    assertEquals(host.app.packageName, host.startedActivities.single().getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun deniedNotificationPermissionOpensTheSettingsOnlyWithoutRationale() {
    host.grantPermissions = false
    val permission = android.Manifest.permission.POST_NOTIFICATIONS
    shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
    assertEquals(false, host.call("requestNotificationPermission"))
    assertTrue(host.events.isEmpty() && host.startedActivities.isEmpty())

    shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(permission, false)
    assertEquals(false, host.call("requestNotificationPermission"))
    assertEquals(listOf<Any?>(status("notification_permission_missing")), host.events)
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", host.startedActivities.single().action)
  }

  @Test
  fun notificationPermissionWithoutAnActivityIsFalse() {
    host.plugin.onDetachedFromActivity()
    assertEquals(false, host.call("requestNotificationPermission"))
  }
}
