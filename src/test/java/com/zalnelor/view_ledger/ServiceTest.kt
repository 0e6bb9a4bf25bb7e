/*
 * Robolectric tests that run AutoBookkeepingService and ScreenCaptureService through their
 * lifecycles. They check what each service leaves behind: the foreground notification's channel
 * and id, the shared KeepAliveEngine and BookkeepingBubble state, and the start and stop intents
 * recorded on the application.
 */
package com.zalnelor.view_ledger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 3: the keep-alive service and the screen capture service. */
class ServiceTest : AppTest() {
    @Test
    fun keepAliveServiceEntersForegroundAndWarmsEngineOnlyWhenOn() {
        // The bubble switch is not enabled yet in this test, so the service is expected to go
        // foreground anyway but leave KeepAliveEngine.engine null.
        val off = Robolectric.buildService(AutoBookkeepingService::class.java).create().startCommand(0, 1).get()
        assertEquals(AutoBookkeepingService.CHANNEL_ID, shadowOf(off).lastForegroundNotification.channelId)
        assertNull(KeepAliveEngine.engine)

        BookkeepingBubble.setBubbleEnabled(app, true)
        // A fresh service built after enabling the switch must post notification NOTIFICATION_ID
        // and also create the engine with a forced request.
        val controller = Robolectric.buildService(AutoBookkeepingService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertEquals(AutoBookkeepingService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(KeepAliveEngine.engine)
        assertTrue(KeepAliveEngine.INSTANCE.isForceRequested)

        // destroy() runs onDestroy, which is expected to leave the foreground state and remove the
        // notification as well.
        controller.destroy()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun startWithoutForceGoesOnOnlyWhileBubbleSuppressed() {
        AutoBookkeepingService.Companion().start(app, false)
        // The bubble has not been hidden, so a start without force must queue no service;
        // nextStartedService also consumes the intent it returns.
        assertNull(shadowOf(app).nextStartedService)
        BookkeepingBubble.hideBubble()
        AutoBookkeepingService.Companion().start(app, false)
        assertEquals(AutoBookkeepingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        AutoBookkeepingService.Companion().stop(app)
        assertEquals(AutoBookkeepingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun taskRemovedClearsSuppressedAndBringsBubbleBack() {
        BookkeepingBubble.setBubbleEnabled(app, true)
        BookkeepingBubble.hideBubble()
        // Overlay permission is granted so that bringing the bubble back can add its window, which
        // overlays() then counts.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(AutoBookkeepingService::class.java).create().get()
        service.onTaskRemoved(null)
        assertFalse(BookkeepingBubble.suppressed)
        assertEquals(1, overlays().size)
    }

    @Test
    fun screenCaptureServiceRunsInForegroundUntilDestroyed() {
        val controller = Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
        assertTrue(ScreenCaptureService.isRunning())
        assertEquals(ScreenCaptureService.CHANNEL_ID, shadowOf(controller.get()).lastForegroundNotification.channelId)
        controller.destroy()
        assertFalse(ScreenCaptureService.isRunning())
    }
}
