package com.zalnelor.view_ledger

import android.Manifest
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric (the Android host) and plays the Dart side: answers the native
 * calls and calls a few auto-bookkeeping channel methods, printing what comes back.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The keep-alive engine, as the service warms it; MainActivity then runs on it.
        val messenger = KeepAliveEngine.INSTANCE.getOrCreateEngine(app, false).dartExecutor.binaryMessenger
        messenger.setDartHandler(MainActivity.AUTO_BOOKKEEPING_CHANNEL) { call, result ->
            println("native -> Dart: ${call.method} ${call.arguments}")
            result.success(true)
        }
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("started ${app.javaClass.simpleName} and ${screen.get().javaClass.simpleName}")
        fun dart(method: String, args: Any? = null) {
            messenger.callFromDart(MainActivity.AUTO_BOOKKEEPING_CHANNEL, method, args, object : MethodChannel.Result {
                override fun success(result: Any?) = println("Dart -> native: $method = $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("Dart -> native: $method failed: $errorCode $errorMessage")
                override fun notImplemented() = println("Dart -> native: $method not implemented")
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        dart("setCaptureBubbleEnabled", mapOf("enabled" to true))
        dart("setBubbleLedgers", mapOf("ledgers" to listOf("私人", "公司"), "current" to "私人"))
        dart("notifyScreenshotMessage", mapOf("title" to "视账本", "body" to "识别完成"))
        dart("takeCaptureFiles")
        dart("getLaunchHeadless")
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
