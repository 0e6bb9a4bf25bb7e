/*
 * Shared Robolectric base for the app's tests. Before each test it clears the process-wide static
 * state on the bubble, the keep-alive engine, the main activity and the notifier. After each test
 * it removes the overlays and drains the main looper. Its helpers let a test act as the Dart side
 * of a channel: dartCall sends a call to native code and collects the answer, dartAnswers records
 * the native calls made to Dart, and offMain runs blocking work on another thread while the main
 * looper is pumped.
 */
package com.zalnelor.view_ledger

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import ledger.PaymentHeadsUpNotifier
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Robolectric base: resets the process-wide state the app keeps between tests, and plays Dart. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    // Overlays go with their test: the next test has a new main looper.
    @After
    fun removeOverlays() {
        BookkeepingBubble.hideBubble()
        PaymentFloatingCard.dismissCard()
        idle()
    }

    @Before
    fun resetAppState() {
        BookkeepingBubble.suppressed = false
        BookkeepingBubble.appForeground = false
        KeepAliveEngine.engine = null
        KeepAliveEngine.dartStallAt = 0L
        KeepAliveEngine.forceRequested = false
        // Removing the cache entry under ENGINE_ID, along with clearing the fields above, lets the
        // next test start with no engine.
        FlutterEngineCache.getInstance().remove(KeepAliveEngine.ENGINE_ID)
        MainActivity.cachedEngine = null
        MainActivity.lastForegroundUptime = 0L
        PaymentHeadsUpNotifier.lastTitle = null
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun overlays(): List<View> =
        (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /** Dart calls a native channel method; the answer, or "error:CODE" / "notImplemented". */
    protected fun dartCall(
        engine: FlutterEngine, method: String, args: Any? = null,
        channel: String = MainActivity.AUTO_BOOKKEEPING_CHANNEL
    ): Any? {
        val answers = ArrayList<Any?>()
        engine.dartExecutor.binaryMessenger.callFromDart(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error:$errorCode") }
            override fun notImplemented() { answers.add("notImplemented") }
        })
        idle()
        // singleOrNull gives null in three cases: the answer was null, no answer arrived during
        // idle, or more than one answer arrived.
        return answers.singleOrNull()
    }

    /** Dart answers the native calls on the auto-bookkeeping channel with reply(call); returns the calls. */
    protected fun dartAnswers(engine: FlutterEngine, reply: (MethodCall) -> Any? = { true }): MutableList<MethodCall> {
        val calls = ArrayList<MethodCall>()
        engine.dartExecutor.binaryMessenger.setDartHandler(MainActivity.AUTO_BOOKKEEPING_CHANNEL) { call, result ->
            calls.add(call)
            // Each native call is answered at once with reply(call), which answers true unless the
            // test gives another reply.
            result.success(reply(call))
        }
        return calls
    }

    /** Runs block off the main thread while the main looper keeps running. */
    protected fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            val future = executor.submit(Callable(block))
            // The main looper is pumped every 5 ms while the block runs. This lets a block that
            // needs main-thread work, such as a channel answer, finish.
            while (!future.isDone) {
                idle()
                Thread.sleep(5)
            }
            return future.get()
        } finally {
            executor.shutdown()
        }
    }
}
