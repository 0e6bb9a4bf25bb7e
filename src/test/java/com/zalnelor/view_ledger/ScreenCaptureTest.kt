/*
 * Tests how a saved capture reaches Dart. saveCapture writes a PNG and returns its file. handOff,
 * run off the main thread, sends the path to Dart; it returns true and clears the stall mark when
 * Dart answers. When Dart is silent, handOff returns false, marks a stall, starts MainActivity and
 * keeps the path pending; the rebuilt engine then serves the pending list to Dart. A last test
 * covers screen-capture consent.
 */
package com.zalnelor.view_ledger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 9: the screen capture hand-off to Dart and its fallback. */
class ScreenCaptureTest : AppTest() {
    private fun savedCapture() =
        ScreenCaptureActivity.saveCapture(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).path

    @Test
    fun captureHandedToDartWhileItAnswers() {
        val calls = dartAnswers(KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false))
        val path = savedCapture()
        // The first two bytes, read unsigned, are the PNG signature's 0x89 and 'P'.
        assertEquals(listOf(0x89, 'P'.code), java.io.File(path).readBytes().take(2).map { it.toInt() and 0xFF })
        // offMain keeps the main looper turning while handOff runs, so the Dart handler set up
        // above can answer.
        assertTrue(offMain { ScreenCaptureActivity.handOff(app, path) })
        assertEquals(path, calls.single().argument<String>("file_path"))
        assertEquals(0L, KeepAliveEngine.dartStallAt)
        assertEquals(emptyList<String>(), ledger.PendingCaptureStore.INSTANCE.takePending(app))
    }

    @Test
    fun silentDartLeavesCapturePendingAndRebuildsEngine() {
        val stalled = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false)
        val first = savedCapture()
        // The second path is made from the first name only; no file is written for it.
        val second = first.replace(".png", "_2.png")
        assertEquals(false, offMain { ScreenCaptureActivity.handOff(app, first) })
        assertNotEquals(0L, KeepAliveEngine.dartStallAt)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        offMain { ScreenCaptureActivity.handOff(app, second) }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = MainActivity.cachedEngine!!
        assertNotSame(stalled, engine)
        // After the first path is removed, takeCaptureFiles returns only the second. A second take
        // returns an empty list, so taking empties the list.
        assertEquals(true, dartCall(engine, "removeCaptureFile", mapOf("path" to first)))
        assertEquals(listOf(second), dartCall(engine, "takeCaptureFiles"))
        assertEquals(emptyList<String>(), dartCall(engine, "takeCaptureFiles"))
    }

    @Test
    fun consentStartsCaptureServiceAndRefusalStartsNone() {
        val refused = Robolectric.buildActivity(ScreenCaptureActivity::class.java).setup().get()
        val consent = shadowOf(refused).nextStartedActivityForResult
        // Refused consent starts no service and finishes the activity.
        shadowOf(refused).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(refused.isFinishing)

        val granted = Robolectric.buildActivity(ScreenCaptureActivity::class.java).setup().get()
        val request = shadowOf(granted).nextStartedActivityForResult
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
