/*
 * Runs a single screen capture. It asks for capture consent, starts ScreenCaptureService, polls
 * until the service runs, then mirrors the screen into an ImageReader and keeps the first frame.
 * The frame is saved as a PNG, finishCapture tears down the projection, display, reader and
 * service, and the path goes to handOff on a new thread. When MainActivity does not take the path,
 * handOff stores it in PendingCaptureStore and opens the app.
 */
package com.zalnelor.view_ledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import ledger.PendingCaptureStore

/**
 * 截屏记账的透明中转页
 *
 * 申请截屏授权后启动截屏前台服务，截取一帧保存为 PNG，在后台线程交给 Dart；
 * Dart 未回执时存入待补捞列表并拉起视账本。
 */
class ScreenCaptureActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getSystemService(MediaProjectionManager::class.java)!!
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // A denied or cancelled consent ends the activity before the service is started.
        if (resultCode != RESULT_OK || data == null) {
            Log.i("AutoBookkeeping", "用户未授权截屏，本次截屏结束")
            finish()
            return
        }
        ScreenCaptureService.Companion().start(this)
        awaitService(resultCode, data, 0)
    }

    // 投影须在截屏前台服务运行后获取
    private fun awaitService(resultCode: Int, data: Intent, tries: Int) {
        // Checks every 100 ms; after SERVICE_WAIT_TRIES (50) delays, about five seconds, it gives
        // up and tears down.
        when {
            ScreenCaptureService.isRunning() -> captureFrame(resultCode, data)
            tries >= SERVICE_WAIT_TRIES -> {
                Log.w("AutoBookkeeping", "截屏前台服务未能启动，本次截屏结束")
                finishCapture()
            }
            else -> handler.postDelayed({ awaitService(resultCode, data, tries + 1) }, 100)
        }
    }

    private fun captureFrame(resultCode: Int, data: Intent) {
        try {
            val manager = getSystemService(MediaProjectionManager::class.java)!!
            val mp = manager.getMediaProjection(resultCode, data) ?: return finishCapture()
            projection = mp
            // Recent Android versions require a registered callback before createVirtualDisplay;
            // this one does nothing.
            mp.registerCallback(object : MediaProjection.Callback() {}, handler)
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            // The reader matches the screen size in pixels and holds up to two images, so
            // acquireLatestImage can skip older frames.
            val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            imageReader = reader
            virtualDisplay = mp.createVirtualDisplay(
                "view_ledger_capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
            )
            reader.setOnImageAvailableListener({ r ->
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                // Unregistering after the first non-null image means only one frame is saved even
                // if more arrive.
                r.setOnImageAvailableListener(null, null)
                val bitmap = image.use { toBitmap(it, width, height) }
                val path = saveCapture(this, bitmap).absolutePath
                // Teardown comes before the hand-off, and the application context is kept because
                // the activity is finishing.
                finishCapture()
                val app = applicationContext
                Thread { handOff(app, path) }.start()
            }, handler)
        } catch (e: Exception) {
            Log.w("AutoBookkeeping", "截屏失败", e)
            finishCapture()
        }
    }

    private fun finishCapture() {
        // Null fields are skipped, so this works at any stage, including before captureFrame set
        // anything.
        virtualDisplay?.release()
        imageReader?.close()
        projection?.stop()
        virtualDisplay = null
        imageReader = null
        projection = null
        ScreenCaptureService.Companion().stop(this)
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 4001
        private const val SERVICE_WAIT_TRIES = 50

        // 悬浮球点按：开始一次截屏
        fun start(context: Context) {
            context.startActivity(
                Intent(context, ScreenCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        // RGBA 图像去掉行尾填充后转为位图
        private fun toBitmap(image: Image, width: Int, height: Int): Bitmap {
            val plane = image.planes[0]
            // Rows can be wider than width * pixelStride. Example: width 1080, pixelStride 4 and
            // rowStride 4352 give a rowPadding of 32 bytes and a padded bitmap 1088 pixels wide,
            // which is then cropped back to 1080.
            val rowPadding = plane.rowStride - plane.pixelStride * width
            val padded = Bitmap.createBitmap(
                width + rowPadding / plane.pixelStride, height, Bitmap.Config.ARGB_8888
            )
            padded.copyPixelsFromBuffer(plane.buffer)
            return Bitmap.createBitmap(padded, 0, 0, width, height)
        }

        // 截图保存为缓存目录下的 PNG 文件
        fun saveCapture(context: Context, bitmap: Bitmap): File {
            val dir = File(context.cacheDir, "screen_captures").apply { mkdirs() }
            val file = File(dir, "capture_${System.currentTimeMillis()}.png")
            // use closes the stream even when compress throws; PNG ignores the quality value of
            // 100.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }

        /**
         * 在非主线程调用：把截图交给 Dart；未获回执时存入待补捞列表并拉起视账本，
         * 由 Dart 通过 takeCaptureFiles 取走。
         */
        fun handOff(context: Context, path: String): Boolean {
            // A true result means MainActivity took the path, so nothing is stored.
            if (MainActivity.requestCapture(path)) return true
            PendingCaptureStore.INSTANCE.add(context, path)
            // The launch intent gets FLAG_ACTIVITY_NEW_TASK because the shown caller passes the
            // application context; if the package has no launch activity, the path stays stored
            // and nothing opens.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launch)
            }
            return false
        }
    }
}
