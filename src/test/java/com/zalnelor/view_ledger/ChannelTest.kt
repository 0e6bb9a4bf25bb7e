/*
 * Tests the auto-bookkeeping channel as Dart calls it. It covers bubble settings, starting and
 * stopping AutoBookkeepingService, the headless-launch flag and the answer for unknown methods. It
 * then covers the permission checks and the settings page each open method starts. Every call goes
 * through dartCall on the keep-alive engine, so each answer is a plain value or the notImplemented
 * marker.
 */
package com.zalnelor.view_ledger

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 7 and 12: bubble settings, permissions and settings pages, called from Dart. */
class ChannelTest : AppTest() {
    @Test
    fun bubbleSettingsFromDart() {
        val engine = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false)
        assertEquals(true, dartCall(engine, "setCaptureBubbleEnabled", mapOf("enabled" to true)))
        assertTrue(BookkeepingBubble.isBubbleEnabled(app))
        assertEquals(true, dartCall(engine, "setBubbleLedgers", mapOf("ledgers" to listOf("私人", "公司"), "current" to "私人")))
        // No long press has happened, so there is no pending ledger to take.
        assertNull(dartCall(engine, "takeBubblePendingLedger"))

        BookkeepingBubble.hideBubble()
        assertEquals(true, dartCall(engine, "syncService", mapOf("enabled" to true)))
        assertEquals(AutoBookkeepingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // syncService with enabled false stops the service, as stopService does below.
        assertEquals(true, dartCall(engine, "syncService", mapOf("enabled" to false)))
        assertEquals(AutoBookkeepingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(true, dartCall(engine, "stopService"))
        assertEquals(AutoBookkeepingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A fresh engine answers false; MainActivityTest expects true once the main screen has
        // been destroyed.
        assertEquals(false, dartCall(engine, "getLaunchHeadless"))
        assertEquals("notImplemented", dartCall(engine, "noSuchMethod"))
    }

    @Test
    fun permissionsAndSettingsPages() {
        val engine = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false)
        val packageUri = Uri.parse("package:${app.packageName}")
        assertEquals(false, dartCall(engine, "canDrawOverlays"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, dartCall(engine, "canDrawOverlays"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, dartCall(engine, "isIgnoringBatteryOptimizations"))

        // Maps each open method to the settings action it must start. openAppStartManager falls
        // back to the app details page when no vendor page is installed.
        val pages = mapOf(
            "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openOverlayPermissionSettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "openBatteryOptimizationSettings" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "openAppStartManager" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        )
        for ((method, action) in pages) {
            assertEquals(true, dartCall(engine, method))
            val page = shadowOf(app).nextStartedActivity
            assertEquals(method, action, page.action)
            assertTrue(method, page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // Every page except the battery optimization list is opened for this package, with
            // package:<name> as its data.
            if (action != Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) assertEquals(packageUri, page.data)
        }

        val vendor = ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppListActivity"
        )
        // Once a vendor start-up manager activity is registered with the package manager,
        // openAppStartManager opens that component instead.
        shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
        dartCall(engine, "openAppStartManager")
        assertEquals(vendor, shadowOf(app).nextStartedActivity.component)
    }
}
