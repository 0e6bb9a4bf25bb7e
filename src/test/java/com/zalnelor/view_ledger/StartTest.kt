/*
 * Checks that app.onCreate and AutoBookkeepingBootReceiver start AutoBookkeepingService only when
 * the bubble switch is enabled, and that the receiver does so only for boot-completed and
 * package-replaced broadcasts.
 */
package com.zalnelor.view_ledger

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: process start and the boot receiver restore the keep-alive service. */
class StartTest : AppTest() {
    /**
     * Pops the next started-service intent from the Robolectric queue, so each call consumes one,
     * and gives its class name or null.
     */
    private fun nextService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun processStartStartsServiceOnlyWhenSwitchOn() {
        app.onCreate()
        assertNull(nextService())
        BookkeepingBubble.setBubbleEnabled(app, true)
        app.onCreate()
        assertEquals(AutoBookkeepingService::class.java.name, nextService())
    }

    @Test
    fun bootAndUpdateRestoreServiceWhenSwitchOn() {
        val receiver = AutoBookkeepingBootReceiver()
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(nextService())
        BookkeepingBubble.setBubbleEnabled(app, true)
        // With the switch on, an unrelated action and a null intent must still start nothing.
        receiver.onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        receiver.onReceive(app, null)
        assertNull(nextService())
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            assertEquals(action, AutoBookkeepingService::class.java.name, nextService())
        }
    }
}
