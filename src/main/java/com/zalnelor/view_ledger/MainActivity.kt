/*
 * Bridges a Flutter UI and native Android code over two method channels: a per-activity file
 * channel for opening and picking files, and an auto-bookkeeping channel whose handlers live in
 * the companion object so they can run without an activity instance. The companion holds a
 * process-wide engine reference that configureFlutterEngine writes, and every native-to-Dart call
 * reads it, posts to the main looper, and either gives up or falls back to a user notification
 * when it is null. Activity lifecycle callbacks set BookkeepingBubble.appForeground, report
 * foreground changes to Dart and toggle FLAG_SECURE. File picking keeps one pending result between
 * startActivityForResult and onActivityResult, which copies the chosen content into the cache
 * directory.
 */
package com.zalnelor.view_ledger

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import ledger.PaymentHeadsUpNotifier
import ledger.PendingCaptureStore

class MainActivity : FlutterActivity() {
    /**
     * Used only by the activity's own file handler; the auto-bookkeeping channel name sits in the
     * companion instead, so static callers without an activity can reach it.
     */
    private val fileChannelName = "com.zalnelor.view_ledger/file_opener"
    // 文件选择请求码
    private val pickRequestCode = 3001
    // 当前等待文件选择结果的回调，同一时间只允许一个
    private var pendingPickResult: MethodChannel.Result? = null

    /**
     * Static helpers callable from services and overlays; they share cachedEngine and
     * lastForegroundUptime, and each Dart call builds a fresh MethodChannel on the
     * auto-bookkeeping name.
     */
    companion object {
        /**
         * Every native-to-Dart invocation in this class and the handler set by
         * registerCaptureChannel use this name, so Dart must listen on exactly the same string.
         */
        const val AUTO_BOOKKEEPING_CHANNEL = "com.zalnelor.view_ledger/auto_bookkeeping"
        // 常驻 FlutterEngine，在 configureFlutterEngine 中写入，供原生侧向 Dart 回传
        @Volatile
        var cachedEngine: FlutterEngine? = null
        // Dart 最近一次确认前后台切换通知的时刻（uptimeMillis），未确认过为 0
        @Volatile
        var lastForegroundUptime: Long = 0L

        // 把直接记账的候选交给 Dart 侧落库；未能确认入账时提醒用户到界面确认
        @JvmStatic
        fun sendConfirmDirect(
            context: Context,
            kind: String,
            triggerIds: List<String>,
            rows: List<Map<*, *>>? = null,
            ledger: String? = null,
            uploadScreenshot: Boolean = false,
            fundSubjectCode: String = ""
        ) {
            // Read once into a local so a concurrent write to the volatile field cannot swap the
            // engine between the null check and the posted call.
            val engine = cachedEngine
            if (engine == null) {
                // 引擎不可用时无法落库，改为提醒用户手动确认
                notifyIncomplete(context)
                return
            }
            // Posted to the main looper because Flutter channel calls must run on the platform
            // thread, which lets services call this method from any thread.
            Handler(Looper.getMainLooper()).post {
                try {
                    // kind, trigger_ids and upload_screenshot are always sent; rows and ledger are
                    // added only when non-null, so Dart sees them as absent keys rather than null
                    // values.
                    val args = mutableMapOf<String, Any>(
                        "kind" to kind,
                        "trigger_ids" to triggerIds
                    )
                    if (rows != null) {
                        args["rows"] = rows
                    }
                    if (ledger != null) {
                        args["ledger"] = ledger
                    }
                    args["upload_screenshot"] = uploadScreenshot
                    // 仅在指定了资金科目时才传递
                    if (fundSubjectCode.isNotEmpty()) {
                        args["fund_subject_code"] = fundSubjectCode
                    }
                    // The reply callbacks below are delivered on the main thread, so every
                    // notifyIncomplete call here runs there too.
                    MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                        .invokeMethod(
                            "confirmDirect",
                            args,
                            object : MethodChannel.Result {
                                // For example a reply of {success: true} returns silently, while
                                // {success: false}, a bare true, or null each raise the incomplete
                                // notice.
                                override fun success(result: Any?) {
                                    // 只有 Dart 返回 success=true 才算已入账，其余情况都提醒用户
                                    if (result is Map<*, *> && result["success"] == true) {
                                        return
                                    }
                                    notifyIncomplete(context)
                                }

                                override fun error(code: String, message: String?, details: Any?) {
                                    notifyIncomplete(context)
                                }

                                // Also reached when Dart has no confirmDirect handler registered
                                // on this channel, for instance before the Dart side has set one
                                // up.
                                override fun notImplemented() {
                                    notifyIncomplete(context)
                                }
                            }
                        )
                } catch (e: Exception) {
                    // Catches failures in building or sending the call itself; the user still gets
                    // the same incomplete notice as for a negative reply.
                    Log.w("AutoBookkeeping", "回传 Dart 直接记账失败", e)
                    notifyIncomplete(context)
                }
            }
        }

        // 把卡片上的决策回传给 Dart 侧，在主线程调用通道
        @JvmStatic
        fun sendCardDecision(
            context: Context,
            kind: String,
            action: String,
            triggerIds: List<String>,
            ledger: String? = null
        ) {
            // Unlike sendConfirmDirect, a missing engine drops the decision without any notice,
            // and no reply callback is passed, so Dart-side failures go unseen here.
            val engine = cachedEngine ?: return
            Handler(Looper.getMainLooper()).post {
                try {
                    val args = mutableMapOf<String, Any>(
                        "kind" to kind,
                        "action" to action,
                        "trigger_ids" to triggerIds
                    )
                    if (ledger != null) {
                        args["ledger"] = ledger
                    }
                    MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                        .invokeMethod("cardDecision", args)
                } catch (e: Exception) {
                    Log.w("AutoBookkeeping", "回传卡片决策失败", e)
                }
            }
        }

        // 发出「记账未完成」通知，点击进入视账本继续确认
        @JvmStatic
        private fun notifyIncomplete(context: Context) {
            // The same title and body serve every failure path of sendConfirmDirect, so the notice
            // does not say which one occurred.
            PaymentHeadsUpNotifier.INSTANCE.showNotification(
                context,
                "记账未完成",
                "有记录保存失败，点击进入视账本继续确认"
            )
        }

        /**
         * Returns null rather than false when the query throws, so Dart receives an unknown state
         * that it can tell apart from a definite no.
         */
        private fun isIgnoringBatteryOptimizations(context: Context): Boolean? {
            return try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(context.packageName)
            } catch (e: Exception) {
                Log.w("AutoBookkeeping", "查询电池优化放行状态失败（按状态未知处理）", e)
                null
            }
        }

        /**
         * NEW_TASK is added because callers may pass an application or service context, where
         * starting an activity without it throws; any exception, such as a missing settings
         * screen, is logged and swallowed.
         */
        fun openSettingsSafely(context: Context, intent: Intent) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.w("AutoBookkeeping", "打开系统设置失败", e)
            }
        }

        // 依次尝试荣耀/华为的应用启动管理页面，都不可用时回退到应用详情设置页
        fun openStartupManager(context: Context) {
            // Order matters: the first entry that resolves is launched and the method returns, so
            // later entries are tried only when earlier ones are absent or throw.
            val candidates = listOf(
                "com.hihonor.systemmanager" to
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager" to
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager" to
                    "com.huawei.systemmanager.startupmgr.ui.StartupAppListActivity",
                "com.huawei.systemmanager" to
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
            )
            for ((pkg, cls) in candidates) {
                try {
                    val intent = Intent().apply {
                        setClassName(pkg, cls)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // resolveActivity with flags 0 yields null when no installed activity matches
                    // the explicit component, so missing components are skipped before
                    // startActivity is tried.
                    if (context.packageManager.resolveActivity(intent, 0) == null) continue
                    context.startActivity(intent)
                    Log.i("AutoBookkeeping", "已打开应用启动管理入口：$pkg/$cls")
                    return
                } catch (e: Exception) {
                    Log.w("AutoBookkeeping", "打开应用启动管理失败：$pkg/$cls", e)
                }
            }
            Log.w("AutoBookkeeping", "未找到应用启动管理直达入口，回退到应用详情设置页")
            // Reached only when every candidate was missing or threw; the package: URI opens the
            // details page for this app.
            openSettingsSafely(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        }

        // 视账本在前台时不提醒；否则优先显示截图识别浮窗，无法显示时改发系统通知
        fun showScreenshotResult(
            context: Context,
            entries: List<*>,
            ledger: String,
            ledgers: List<String>,
            allCategories: Map<String, Pair<List<String>, List<String>>>,
            businessLedgers: List<String> = emptyList(),
            fundSubjects: List<Pair<String, String>> = emptyList(),
            defaultFundSubject: String = ""
        ): Boolean {
            Log.i("AutoBookkeeping", "原生收到悬浮表格请求：appForeground=${BookkeepingBubble.appForeground} entries=${entries.size}")
            // While the app is in the foreground nothing is shown and false is returned. The same
            // happens below when no row parses.
            if (BookkeepingBubble.appForeground) return false
            // Rows are parsed first so an empty recognition shows neither card nor notice; the
            // card itself receives the raw entries, not the parsed rows.
            val rows = PaymentFloatingCard.parseScreenshotRows(entries)
            if (rows.isEmpty()) return false
            val overlay = PaymentFloatingCard.showScreenshotCard(
                context, entries, ledger, ledgers, allCategories,
                businessLedgers, fundSubjects, defaultFundSubject
            )
            // The notification is tried only when the overlay did not show, so at most one
            // reminder appears; the method returns true if either one did.
            val headsUp = if (overlay) false else showRecognizedNotice(context, rows)
            Log.i("AutoBookkeeping", "截图识别完成提醒：overlay=$overlay headsUp=$headsUp")
            return overlay || headsUp
        }

        // 汇总识别到的收支金额，发出「订单截图识别完成」通知
        private fun showRecognizedNotice(
            context: Context,
            rows: List<PaymentFloatingCard.ScreenshotRow>
        ): Boolean {
            // Separators are stripped before parsing, e.g. "1,234.50" becomes 1234.5, and
            // unparseable amounts count as 0; rows typed 支出 add to expense while every other type,
            // blank included, adds to income.
            var expense = 0.0
            var income = 0.0
            for (row in rows) {
                val amount = row.readAmount().replace(",", "").toDoubleOrNull() ?: 0.0
                if (row.readType() == "支出") expense += amount else income += amount
            }
            // With expense 12.5 and income 0 the suffix becomes （支出 ¥12.50）; when both totals are
            // zero the suffix is empty and only the row count is shown.
            val parts = ArrayList<String>(2)
            if (expense > 0.0) parts.add("支出 ¥${"%.2f".format(expense)}")
            if (income > 0.0) parts.add("收入 ¥${"%.2f".format(income)}")
            val splitText = parts.joinToString("、")
            val suffix = if (splitText.isNotEmpty()) "（$splitText）" else ""
            return PaymentHeadsUpNotifier.INSTANCE.showNotification(
                context,
                "订单截图识别完成",
                "已从截图中识别到 ${rows.size} 笔收支$suffix，点击进入视账本确认记账"
            )
        }

        // 在指定引擎上注册自动记账通道的处理器
        fun registerCaptureChannel(engine: FlutterEngine, context: Context) {
            // Setting a handler replaces any earlier one on this channel name for that engine, so
            // only the last registration receives calls; the captured context is used for every
            // later call.
            val channel = MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
            channel.setMethodCallHandler { call, result ->
                handleBubbleCall(context, call, result)
            }
        }

        // 解析 Dart 下发的账本→分类映射（账本名→{expense:[名], income:[名]}）
        private fun parseLedgerCategories(raw: Any?): Map<String, Pair<List<String>, List<String>>> {
            // LinkedHashMap keeps Dart's key order; e.g. {私人: {expense: [餐饮]}} becomes 私人 → ([餐饮],
            // []), since a missing list becomes empty.
            val result = LinkedHashMap<String, Pair<List<String>, List<String>>>()
            val rawMap = raw as? Map<*, *> ?: return result
            for ((key, value) in rawMap) {
                // Null keys and non-map values are skipped, and filterIsInstance drops non-string
                // category names.
                val ledger = key?.toString() ?: continue
                val map = value as? Map<*, *> ?: continue
                val expense = (map["expense"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val income = (map["income"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                result[ledger] = expense to income
            }
            return result
        }

        // 在主线程通知 Dart 侧 App 进入前台或后台
        fun notifyForegroundAsync(foreground: Boolean) {
            // Nothing is sent before any engine has been configured, and the caller gets no
            // indication of that.
            val engine = cachedEngine ?: return
            Handler(Looper.getMainLooper()).post { notifyForegroundChanged(engine, foreground) }
        }

        private fun notifyForegroundChanged(engine: FlutterEngine, foreground: Boolean) {
            try {
                MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                    .invokeMethod(
                        if (foreground) "appForegrounded" else "appBackgrounded",
                        null,
                        object : MethodChannel.Result {
                            // Dart 确认收到后记录时刻；出错或未实现时不记录
                            override fun success(result: Any?) {
                                // The method name is not checked here, so foreground and
                                // background acknowledgements record the same timestamp;
                                // uptimeMillis stops during deep sleep, so readers must compare
                                // against the same clock.
                                lastForegroundUptime = SystemClock.uptimeMillis()
                            }

                            override fun error(code: String, message: String?, details: Any?) {}
                            override fun notImplemented() {}
                        }
                    )
            } catch (e: Exception) {
                Log.w("AutoBookkeeping", "通知 Dart 前后台切换失败", e)
            }
        }

        // 通知 Dart 侧当前账本已切换；引擎不可用或调用失败时返回 false
        fun notifyLedgerSwitched(ledger: String): Boolean {
            // true means the call was dispatched, not that Dart handled it; this method is not
            // posted to the main looper, so the channel call runs on whatever thread invokes it.
            val engine = cachedEngine ?: return false
            return try {
                MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                    .invokeMethod("ledgerSwitched", mapOf("ledger" to ledger))
                true
            } catch (e: Exception) {
                Log.w("AutoBookkeeping", "通知 Dart 切换账本失败", e)
                false
            }
        }

        // 把截屏文件路径交给 Dart 侧；非主线程调用时最多等待 timeoutMs 毫秒等 Dart 回执
        fun requestCapture(path: String, timeoutMs: Long = 3000): Boolean {
            val engine = cachedEngine ?: return false
            // 已在主线程时直接调用，不等待回执
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                        .invokeMethod("captureResult", mapOf("file_path" to path))
                    return true
                } catch (e: Exception) {
                    Log.w("AutoBookkeeping", "通知 Dart 截屏文件失败", e)
                    return false
                }
            }
            // The latch is released by success, error, notImplemented or a dispatch exception, but
            // ok is set only on success, so an error reply also yields false; AtomicBoolean makes
            // the main-thread write visible to this waiting thread.
            val latch = CountDownLatch(1)
            val ok = AtomicBoolean(false)
            Handler(Looper.getMainLooper()).post { dispatchCaptureResult(engine, path, latch, ok) }
            try {
                // The await result is ignored: a timeout and an interrupt both fall through to
                // checking ok. With the default 3000 ms, a reply after 3500 ms leaves ok false
                // here even though Dart later handles the file.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // 等待被中断时按未获回执处理
            }
            if (!ok.get()) {
                Log.w(
                    "AutoBookkeeping",
                    "截屏文件投递 Dart 未获回执（引擎可能已被 ROM 冻结），转「拉起视账本补识别」兜底"
                )
                // Called on every false outcome, including Dart error and notImplemented replies,
                // not only on timeouts.
                KeepAliveEngine.INSTANCE.markDartStall()
            }
            return ok.get()
        }

        // 在主线程调用 Dart，收到任一回调后释放等待
        private fun dispatchCaptureResult(
            engine: FlutterEngine,
            path: String,
            latch: CountDownLatch,
            ok: AtomicBoolean
        ) {
            try {
                MethodChannel(engine.dartExecutor.binaryMessenger, AUTO_BOOKKEEPING_CHANNEL)
                    .invokeMethod(
                        "captureResult",
                        mapOf("file_path" to path),
                        object : MethodChannel.Result {
                            // ok is set before countDown, so the waiting thread always sees true
                            // once it is released by a success reply.
                            override fun success(result: Any?) {
                                ok.set(true)
                                latch.countDown()
                            }
                            override fun error(code: String, msg: String?, det: Any?) {
                                Log.w("AutoBookkeeping", "Dart 处理截屏文件返回错误：$code $msg")
                                latch.countDown()
                            }
                            override fun notImplemented() { latch.countDown() }
                        }
                    )
            } catch (e: Exception) {
                Log.w("AutoBookkeeping", "通知 Dart 截屏文件失败", e)
                latch.countDown()
            }
        }

        /**
         * Routes each auto-bookkeeping call to the bubble, service, notification, capture-store or
         * settings helpers; each branch replies once when its helper returns normally, and unknown
         * method names get notImplemented.
         */
        private fun handleBubbleCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "setBubbleLedgers" -> {
                    // Missing arguments fall back to an empty current ledger and an empty list
                    // instead of failing the call.
                    val current = call.argument<String>("current") ?: ""
                    val ledgers = call.argument<List<*>>("ledgers")?.filterIsInstance<String>() ?: emptyList()
                    BookkeepingBubble.saveLedgers(context, ledgers, current)
                    result.success(true)
                }
                "takeBubblePendingLedger" -> result.success(BookkeepingBubble.takePendingLedger(context))
                "setCaptureBubbleEnabled" -> {
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    BookkeepingBubble.setBubbleEnabled(context, enabled)
                    result.success(true)
                }
                "syncService" -> {
                    // A missing or false enabled stops the service; the start path passes false as
                    // its second argument, just as onStart does.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    if (enabled) AutoBookkeepingService.Companion().start(context, false) else AutoBookkeepingService.Companion().stop(context)
                    result.success(true)
                }
                "stopService" -> {
                    AutoBookkeepingService.Companion().stop(context)
                    result.success(true)
                }
                "canDrawOverlays" -> result.success(Settings.canDrawOverlays(context))
                "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations(context))
                "notifyScreenshotQuotaExhausted" -> {
                    val title = call.argument<String>("title") ?: "AI 余额已用完"
                    val body = call.argument<String>("body") ?: ""
                    // 优先浮窗提示，未能显示时改发通知
                    val toasted = PaymentFloatingCard.showFloatingTip(context, title, body)
                    if (!toasted) PaymentHeadsUpNotifier.INSTANCE.showNotification(context, title, body)
                    result.success(toasted)
                }
                "notifyScreenshotMessage" -> {
                    val title = call.argument<String>("title") ?: "视账本"
                    val body = call.argument<String>("body") ?: ""
                    result.success(PaymentHeadsUpNotifier.INSTANCE.showNotification(context, title, body))
                }
                "notifyScreenshotReady" -> {
                    // Keys are turned into strings so the lookups below work by name; a non-map
                    // argument becomes an empty map and every field takes its default.
                    val raw: Map<String, Any?> = (call.arguments as? Map<*, *>)
                        ?.entries?.associate { (key, value) -> key.toString() to value } ?: emptyMap()
                    val entries = raw["entries"] as? List<*> ?: emptyList<Any?>()
                    val ledger = raw["ledger"] as? String ?: "私人"
                    // An empty or missing list becomes [私人], so the card always has at least one
                    // ledger to offer.
                    val ledgers = (raw["ledgers"] as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
                        ?: listOf("私人")
                    val allCategories = parseLedgerCategories(raw["ledger_categories"])
                    val businessLedgers = (raw["business_ledgers"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    // Code and name are trimmed; e.g. {code: " 1001 ", name: "现金"} becomes 1001 to
                    // 现金, a blank code drops the entry, and a missing name becomes an empty
                    // string.
                    val fundSubjects = (raw["fund_subjects"] as? List<*>)?.mapNotNull {
                        val m = it as? Map<*, *> ?: return@mapNotNull null
                        val code = (m["code"] ?: "").toString().trim()
                        val name = (m["name"] ?: "").toString().trim()
                        if (code.isEmpty()) null else code to name
                    } ?: emptyList()
                    val defaultFundSubject = raw["default_fund_subject"] as? String ?: ""
                    result.success(
                        showScreenshotResult(
                            context, entries, ledger, ledgers, allCategories,
                            businessLedgers, fundSubjects, defaultFundSubject
                        )
                    )
                }
                "takeCaptureFiles" -> result.success(PendingCaptureStore.INSTANCE.takePending(context))
                "removeCaptureFile" -> {
                    val path = call.argument<String>("path") ?: ""
                    result.success(PendingCaptureStore.INSTANCE.remove(context, path))
                }
                "getLaunchHeadless" -> result.success(KeepAliveEngine.INSTANCE.isForceRequested())
                "openAppSettings" -> {
                    val dest = Uri.parse("package:${context.packageName}")
                    openSettingsSafely(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dest))
                    result.success(true)
                }
                "openOverlayPermissionSettings" -> {
                    val dest = Uri.parse("package:${context.packageName}")
                    // The literal equals Settings.ACTION_MANAGE_OVERLAY_PERMISSION; the package
                    // URI opens the screen for this app rather than the full list.
                    openSettingsSafely(context, Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", dest))
                    result.success(true)
                }
                "openBatteryOptimizationSettings" -> {
                    // This action opens the general battery-optimization list, so no package URI
                    // is attached.
                    openSettingsSafely(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    result.success(true)
                }
                "openAppStartManager" -> {
                    openStartupManager(context)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // 文件通道：打开文件与选择文件
    private fun handleFileCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openFile" -> {
                val path = call.argument<String>("path") ?: ""
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                // readOnly defaults to true, so only an explicit false grants write access or
                // takes the Downloads route.
                val readOnly = call.argument<Boolean>("readOnly") ?: true
                openFileWithIntent(path, mimeType, readOnly, result)
            }
            "pickFile" -> {
                // onActivityResult answers a single stored result, so a second pick is rejected at
                // once instead of overwriting the first caller's result.
                if (pendingPickResult != null) {
                    result.error("PICK_BUSY", "已有文件选择正在进行", null)
                    return
                }
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                // Stored before launching so onActivityResult finds it; cleared again if the
                // launch throws, otherwise every later pick would be rejected as busy.
                pendingPickResult = result
                try {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = mimeType
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    // Passes through the overridden startActivityForResult below; GET_CONTENT is
                    // neither a chooser nor a send action, so no flags are added.
                    startActivityForResult(intent, pickRequestCode)
                } catch (e: Exception) {
                    pendingPickResult = null
                    result.error("PICK_ERROR", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs before super.onCreate because FlutterActivity resolves the engine named by
     * getCachedEngineId during creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 Activity 创建前准备常驻引擎
        KeepAliveEngine.INSTANCE.getOrCreateEngine(applicationContext, false)
        super.onCreate(savedInstanceState)
    }

    // 常驻引擎不随 Activity 销毁
    override fun shouldDestroyEngineWithHost(): Boolean = false

    // 离开前台或失去焦点时开启 FLAG_SECURE，回到前台或获得焦点时解除
    override fun onPause() { window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); super.onPause() }

    override fun onResume() { super.onResume(); window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }

    /**
     * Losing focus to a dialog or the notification shade also sets the flag, even while the
     * activity is still resumed.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * The flag is raised first, so showScreenshotResult stops showing reminders from then on; any
     * floating card and bubble are removed because the app itself is now visible.
     */
    override fun onStart() {
        super.onStart()
        BookkeepingBubble.appForeground = true
        notifyForegroundAsync(true)
        // 气泡开关开启时确保服务在运行
        if (BookkeepingBubble.isBubbleEnabled(this)) AutoBookkeepingService.Companion().start(this, false)
        PaymentFloatingCard.dismissCard()
        BookkeepingBubble.hideBubble()
    }

    /**
     * The flag is cleared before updateBubble runs, so the bubble update already sees the app as
     * backgrounded.
     */
    override fun onStop() {
        super.onStop()
        BookkeepingBubble.appForeground = false
        notifyForegroundAsync(false)
        BookkeepingBubble.updateBubble(this)
    }

    /**
     * applicationContext is used because the activity is being torn down; the bubble is refreshed
     * or hidden depending on the saved switch.
     */
    override fun onDestroy() {
        BookkeepingBubble.appForeground = false
        // 气泡开关开启时刷新气泡，否则隐藏
        if (BookkeepingBubble.isBubbleEnabled(applicationContext)) {
            BookkeepingBubble.updateBubble(applicationContext)
        } else {
            BookkeepingBubble.hideBubble()
        }
        super.onDestroy()
    }
    /**
     * FlutterActivity takes the engine with this id from the engine cache instead of creating its
     * own; with shouldDestroyEngineWithHost false, that engine outlives the activity.
     */
    override fun getCachedEngineId(): String = "view_ledger_keep_alive_engine"

    // 记录引擎并注册文件通道
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // cachedEngine is overwritten on every configure, so the companion always targets the
        // engine most recently attached to an activity.
        super.configureFlutterEngine(flutterEngine)
        cachedEngine = flutterEngine
        // Only the file channel is handled here; the auto-bookkeeping channel gets its handler
        // from registerCaptureChannel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, fileChannelName)
            .setMethodCallHandler { call, result -> handleFileCall(call, result) }
    }

    /**
     * Matches any OOXML type by prefix, e.g.
     * application/vnd.openxmlformats-officedocument.wordprocessingml.document, plus three legacy
     * Office types; anything else returns false.
     */
    private fun isOfficeMimeType(mimeType: String): Boolean {
        return mimeType.startsWith("application/vnd.openxmlformats-officedocument") ||
            mimeType in listOf(
                "application/msword",
                "application/vnd.ms-excel",
                "application/vnd.ms-powerpoint"
            )
    }

    private fun openFileWithIntent(
        path: String,
        mimeType: String,
        readOnly: Boolean,
        result: MethodChannel.Result
    ) {
        try {
            val sourceFile = File(path)
            Log.d("FileOpener", "sourceFile=$path, exists=${sourceFile.exists()}, size=${sourceFile.length()}")

            // The Downloads copy is used only for editable Office files on API 29 and above, where
            // MediaStore.Downloads exists; read-only opens and all other types share the
            // FileProvider URI.
            if (!readOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                isOfficeMimeType(mimeType)
            ) {
                openViaDownloads(sourceFile, mimeType, result)
            } else {
                // The authority must match a provider declared as packageName.fileprovider with a
                // path covering the file, otherwise getUriForFile throws IllegalArgumentException
                // and the call ends with OPEN_ERROR.
                val fileUri = FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    sourceFile
                )

                // Read-only opens grant only read permission; editable opens add write permission
                // on the same URI.
                val openFlags = if (readOnly)
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                else
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

                val openIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, mimeType)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(openFlags)
                }
                // Success means a viewer activity was started, not that it read the file;
                // ActivityNotFoundException, when no app handles the type, lands in the catch.
                startActivity(openIntent)
                result.success(true)
            }
        } catch (e: Exception) {
            Log.e("FileOpener", "openFile error", e)
            result.error("OPEN_ERROR", e.message, null)
        }
    }

    // 可编辑的 Office 文件先复制到公共 Downloads，再通过 MediaStore URI 打开
    private fun openViaDownloads(sourceFile: File, mimeType: String, result: MethodChannel.Result) {
        val displayName = sourceFile.name
        // 先删除 Downloads 中的同名文件
        contentResolver.delete(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "_display_name = ?",
            arrayOf(displayName)
        )
        // is_pending 0 marks the new row complete right away, so other apps can see it before the
        // copy below has finished.
        val values = ContentValues().apply {
            put("_display_name", displayName)
            put("mime_type", mimeType)
            put("is_pending", 0)
        }
        // A null row URI or a null output stream throws, which propagates to openFileWithIntent's
        // catch and comes back as OPEN_ERROR.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("MediaStore 写入 Downloads 失败")
        val output = contentResolver.openOutputStream(uri)
            ?: throw Exception("无法打开输出流")
        // use closes both streams even when copyTo throws, and the exception still reaches the
        // caller.
        output.use { os ->
            FileInputStream(sourceFile).use { it.copyTo(os) }
        }
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The viewer gets read and write grants on the Downloads copy. Edits go to that copy,
            // and nothing here writes them back to sourceFile.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Passes through the overridden startActivity, which leaves VIEW intents unchanged.
        startActivity(openIntent)
        result.success(true)
    }

    // 所有启动的 Intent 先统一补上任务标志
    override fun startActivity(intent: Intent) {
        // Both launch paths used in this class go through applyLaunchFlags before reaching the
        // framework.
        applyLaunchFlags(intent)
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        applyLaunchFlags(intent)
        super.startActivityForResult(intent, requestCode)
    }

    // 分享类 Intent（含选择器内包装的 Intent）加上 NEW_TASK 与 CLEAR_TOP
    private fun applyLaunchFlags(intent: Intent) {
        // Only chooser, SEND and SEND_MULTIPLE intents are changed; any other action passes
        // through untouched.
        when (intent.action) {
            Intent.ACTION_CHOOSER -> {
                // The typed getParcelableExtra is used on API 33 and above, the deprecated untyped
                // form below it; putExtra then stores the flagged inner intent back under
                // EXTRA_INTENT.
                val inner: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (inner != null) {
                    inner.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    inner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra(Intent.EXTRA_INTENT, inner)
                }
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }

    // 将选择的 content:// URI 复制到缓存目录，返回本地文件路径；尽量保留原文件名
    private fun copyPickedFileToCache(uri: Uri): String {
        // The stream is opened before the name is resolved, so an unreadable URI fails with
        // IOException before any cache file is created.
        val input = contentResolver.openInputStream(uri)
            ?: throw IOException("无法读取所选文件")
        input.use {
            // Without a display name the file is called file_ followed by the current millisecond
            // count.
            val displayName = queryDisplayName(uri) ?: "file_${System.currentTimeMillis()}"
            // Reserved characters become underscores, e.g. a/b:c.pdf turns into a_b_c.pdf, so the
            // name stays a single path segment under picked_files.
            val safeName = displayName.replace(Regex("[<>:\"/\\\\|?*]"), "_")
            val dir = File(cacheDir, "picked_files").apply { if (!exists()) mkdirs() }
            // A same-named file from an earlier pick is overwritten, so two picks of files with
            // equal names return the same path.
            val out = File(dir, safeName)
            FileOutputStream(out).use { os -> it.copyTo(os) }
            return out.absolutePath
        }
    }

    /**
     * Returns null when the provider gives no cursor, no rows or no DISPLAY_NAME column; only the
     * first row is read, and its value may itself be null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && idx >= 0) return cursor.getString(idx)
        }
        return null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first for every request code; only the picker's code with a pending result is
        // handled here.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != pickRequestCode) return
        val res = pendingPickResult ?: return
        // Cleared before replying, so a new pickFile can start even if the copy below fails.
        pendingPickResult = null
        // A cancelled picker or a missing data URI both reply success(null), which Dart receives
        // as no selection rather than an error.
        val uri = if (resultCode == RESULT_OK) data?.data else null
        if (uri == null) {
            res.success(null)
            return
        }
        try {
            // The copy runs on the main thread inside onActivityResult; any failure replies
            // PICK_ERROR with the exception message.
            res.success(copyPickedFileToCache(uri))
        } catch (e: Exception) {
            Log.e("FilePicker", "pickFile error", e)
            res.error("PICK_ERROR", e.message, null)
        }
    }
}
