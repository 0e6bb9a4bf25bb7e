/*
 * Tests when the floating bubble shows and what its gestures do. It shows only when it is enabled,
 * overlay permission is granted and the app is not in front. updateBubble clears suppressed and
 * hideBubble sets it. A tap starts ScreenCaptureActivity, and a long press moves to the next
 * ledger.
 */
package com.zalnelor.view_ledger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 8: the floating bookkeeping bubble. */
class BubbleTest : AppTest() {
    @Test
    fun shownOnlyWhenOnAllowedAndAppNotInFront() {
        BookkeepingBubble.setBubbleEnabled(app, true)
        // The bubble is enabled but there is no overlay permission yet, so nothing is added.
        assertTrue(overlays().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        BookkeepingBubble.suppressed = true
        BookkeepingBubble.updateBubble(app)
        assertEquals(1, overlays().size)
        assertEquals(false, BookkeepingBubble.suppressed)
        BookkeepingBubble.appForeground = true
        BookkeepingBubble.updateBubble(app)
        assertTrue(overlays().isEmpty())
        BookkeepingBubble.appForeground = false
        BookkeepingBubble.updateBubble(app)
        BookkeepingBubble.hideBubble()
        assertTrue(overlays().isEmpty())
        assertTrue(BookkeepingBubble.suppressed)
        BookkeepingBubble.setBubbleEnabled(app, false)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun tapCapturesAndLongPressSwitchesLedger() {
        ShadowSettings.setCanDrawOverlays(true)
        BookkeepingBubble.saveLedgers(app, listOf("私人", "公司"), "私人")
        BookkeepingBubble.setBubbleEnabled(app, true)
        val bubble = overlays().single()

        bubble.performClick()
        assertEquals(ScreenCaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        bubble.performLongClick()
        // The first long press moves from 私人 to the next ledger, 公司. The pending value can be
        // taken only once.
        assertEquals("公司", BookkeepingBubble.takePendingLedger(app))
        assertNull(BookkeepingBubble.takePendingLedger(app))

        val calls = dartAnswers(KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false))
        // With Dart answering, the next long press wraps from the last ledger back to the first.
        // It is sent as ledgerSwitched instead of being left pending.
        bubble.performLongClick()
        assertEquals("ledgerSwitched", calls.single().method)
        assertEquals("私人", calls.single().argument<String>("ledger"))
        assertNull(BookkeepingBubble.takePendingLedger(app))
    }
}
