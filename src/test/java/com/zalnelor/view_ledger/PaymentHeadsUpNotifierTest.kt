/*
 * Tests PaymentHeadsUpNotifier. With notification permission, a blank title and body fall back to
 * defaults, and the notice goes to a low-importance channel. A repeat of the same title inside a
 * short window leaves the posted notice unchanged until lastShownTime is moved back. Without
 * permission, showNotification returns false and posts nothing.
 */
package com.zalnelor.view_ledger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import ledger.PaymentHeadsUpNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 11: the silent notification rules. */
class PaymentHeadsUpNotifierTest : AppTest() {
    private val notifier = PaymentHeadsUpNotifier.INSTANCE
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun postsOnSilentChannelWithFallbacksAndHoldsBackRepeats() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(notifier.showNotification(app, " ", ""))
        // The id is the hash of "silent|" plus the title, masked to be non-negative. The same
        // title always gives the same id, so a repeat replaces the notice instead of adding one.
        val id = ("silent|" + PaymentHeadsUpNotifier.DEFAULT_TITLE).hashCode() and Int.MAX_VALUE
        val posted = manager.getNotification(id)
        assertEquals(PaymentHeadsUpNotifier.CHANNEL_ID, posted.channelId)
        assertEquals("视账本", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("点击进入视账本 查看详情", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(PaymentHeadsUpNotifier.CHANNEL_ID).importance)

        assertTrue(notifier.showNotification(app, "视账本", "again"))
        assertEquals("点击进入视账本 查看详情", manager.getNotification(id).extras.getString(Notification.EXTRA_TEXT))
        // Moving lastShownTime back by 3000 ms puts the repeat outside the hold-back window.
        PaymentHeadsUpNotifier.lastShownTime -= 3000
        assertTrue(notifier.showNotification(app, "视账本", "again"))
        assertEquals("again", manager.getNotification(id).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun deniedPermissionAnswersFalse() {
        assertFalse(notifier.showNotification(app, "订单截图识别完成", "body"))
        assertTrue(manager.allNotifications.isEmpty())
    }
}
