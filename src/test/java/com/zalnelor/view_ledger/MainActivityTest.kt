/*
 * Tests MainActivity running on the keep-alive engine, and the file channel it serves. On start
 * the activity tells Dart appForegrounded and hides the bubble; on stop it tells Dart
 * appBackgrounded and brings the bubble back. It also sets FLAG_SECURE and keeps the engine cached
 * after destroy. Other tests check the flags added to shared intents, the URI grants openFile
 * gives, and pickFile's copy, busy answer and cancel answer. Downloads plays the public Downloads
 * collection.
 */
package com.zalnelor.view_ledger

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 5 and 6: the main screen and its file channel. */
class MainActivityTest : AppTest() {
    /**
     * Name of the channel that serves the file methods. It differs from the auto-bookkeeping
     * channel that dartCall uses by default.
     */
    private val fileChannel = "com.zalnelor.view_ledger/file_opener"

    // FileProvider keeps each authority's roots in a static cache; each test has its own data folder.
    @Before
    fun forgetFileProviderRoots() {
        // Gets at the private static sCache field by reflection, so the test depends on that
        // field's name in the AndroidX class.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun mainScreenRunsOnKeepAliveEngineAndTellsDart() {
        // The engine is created before the activity so the test can check that the activity adopts
        // it.
        val engine = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, true)
        val calls = dartAnswers(engine)
        ShadowSettings.setCanDrawOverlays(true)
        BookkeepingBubble.setBubbleEnabled(app, true)
        assertEquals(1, overlays().size)

        // Only create and start run here; resume comes later, so this step checks what start alone
        // does.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        idle()
        assertSame(engine, MainActivity.cachedEngine)
        assertTrue(BookkeepingBubble.appForeground)
        assertTrue(overlays().isEmpty())
        assertEquals(listOf("appForegrounded"), calls.map { it.method })
        // Start records a nonzero uptime in lastForegroundUptime; resetAppState sets it back to
        // zero.
        assertNotEquals(0L, MainActivity.lastForegroundUptime)

        // FLAG_SECURE is checked after pause, so it must still be set once the screen leaves the
        // front.
        controller.resume().pause()
        val flags = controller.get().window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        controller.stop()
        idle()
        assertEquals("appBackgrounded", calls.last().method)
        assertEquals(false, BookkeepingBubble.appForeground)
        assertEquals(1, overlays().size)

        // After destroy the engine stays cached, and getLaunchHeadless then answers true.
        controller.destroy()
        assertSame(engine, FlutterEngineCache.getInstance().get(KeepAliveEngine.ENGINE_ID))
        assertEquals(true, dartCall(engine, "getLaunchHeadless"))
    }

    @Test
    fun shareAndChooserIntentsGetNewTaskAndClearTop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both flags must be on a direct send and on the intent wrapped in a chooser, which is
        // read back from EXTRA_INTENT.
        val both = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        activity.startActivity(send)
        assertEquals(both, shadowOf(activity).nextStartedActivity.flags and both)
        activity.startActivity(Intent.createChooser(send, null))
        val inner = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(both, inner.flags and both)
    }

    @Test
    fun openFileGrantsReadOrReadWrite() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = MainActivity.cachedEngine!!
        val file = File(app.filesDir, "bill.pdf").apply { writeText("pdf") }
        val read = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val write = Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        assertEquals(true, dartCall(engine, "openFile", mapOf("path" to file.path, "mimeType" to "application/pdf"), fileChannel))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(FileProvider.getUriForFile(app, "com.zalnelor.view_ledger.fileprovider", file), view.data)
        // Without a readOnly argument, openFile grants read only; readOnly false adds the write
        // grant.
        assertEquals(read, view.flags and (read or write))

        val args = mapOf("path" to file.path, "mimeType" to "text/plain", "readOnly" to false)
        assertEquals(true, dartCall(engine, "openFile", args, fileChannel))
        assertEquals(read or write, shadowOf(activity).nextStartedActivity.flags and (read or write))

        // An editable Office file is opened through its Downloads copy, which the viewer may write.
        Robolectric.setupContentProvider(Downloads::class.java, "media")
        val office = mapOf("path" to file.path, "mimeType" to "application/msword", "readOnly" to false)
        assertEquals(true, dartCall(engine, "openFile", office, fileChannel))
        val edit = shadowOf(activity).nextStartedActivity
        // The started intent's data must lie under the Downloads collection URI, which comes from
        // the insert below.
        assertTrue(edit.data.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertEquals(read or write, edit.flags and (read or write))
    }

    /** The public Downloads collection: each entry is a file in the test's cache folder. */
    class Downloads : ContentProvider() {
        override fun onCreate() = true
        /**
         * insert names the new entry after its _display_name, so openFile resolves to a file of
         * that name in cacheDir.
         */
        override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, values!!.getAsString("_display_name"))
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        /**
         * MODE_CREATE is added so that opening for write creates the file the first time.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(RuntimeEnvironment.getApplication().cacheDir, uri.lastPathSegment!!),
            ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun pickFileCopiesToCacheAnswersBusyAndCancel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = MainActivity.cachedEngine!!.dartExecutor.binaryMessenger
        val answers = ArrayList<Any?>()
        val result = object : io.flutter.plugin.common.MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        // The second pickFile arrives while the first picker is still open. It is answered at once
        // with PICK_BUSY, and the first call stays unanswered.
        messenger.callFromDart(fileChannel, "pickFile", null, result)
        messenger.callFromDart(fileChannel, "pickFile", null, result)
        assertEquals(listOf<Any?>("PICK_BUSY"), answers)

        // The colon is replaced in the cache copy's name, so a:b.txt becomes picked_files/a_b.txt.
        val picked = File(app.filesDir, "a:b.txt").apply { writeText("receipt") }
        val uri = FileProvider.getUriForFile(app, "com.zalnelor.view_ledger.fileprovider", picked)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // answers[1] is the first pickFile's success value: the path of the copy.
        val copy = File(answers[1] as String)
        assertEquals(File(app.cacheDir, "picked_files/a_b.txt"), copy)
        assertEquals("receipt", copy.readText())

        messenger.callFromDart(fileChannel, "pickFile", null, result)
        val second = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers success with null, which lands at index 2.
        assertNull(answers[2])
    }
}
