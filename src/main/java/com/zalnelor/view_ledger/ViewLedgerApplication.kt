/*
 * Starts AutoBookkeepingService on each main-process launch when BookkeepingBubble reports the
 * bubble as enabled; failures are logged and swallowed so app startup continues.
 */
package com.zalnelor.view_ledger

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log

/**
 * 应用级初始化
 *
 * 主进程启动时，若悬浮记账球开关已打开，即拉起保活服务。
 */
class ViewLedgerApplication : Application() {
    @JvmField
    val logTag = "AutoBookkeeping"

    /**
     * 是否本APP的主进程（进程名与包名一致）。
     * 取不到进程信息或读取失败时，按主进程处理。
     */
    fun isMainProcess(): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list or no entry for this pid makes isMainProcess return true, so the
            // service can still start.
            val self = am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
                ?: return true
            // A secondary process, whose name differs from the package name, yields false.
            self.processName == packageName
        } catch (e: Exception) {
            Log.w(logTag, "读取进程名失败（按主进程处理）", e)
            true
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 仅在主进程拉起保活服务
        if (!isMainProcess()) return
        try {
            if (BookkeepingBubble.isBubbleEnabled(this)) {
                AutoBookkeepingService.Companion().start(this, true)
                Log.i(logTag, "进程启动：已请求拉起悬浮记账球保活服务")
            }
        } catch (e: Exception) {
            Log.w(logTag, "进程启动：拉起保活服务失败（忽略）", e)
        }
    }
}
