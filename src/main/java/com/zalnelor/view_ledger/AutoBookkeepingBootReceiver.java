/*
 * Restores the keep-alive foreground service after the device boots or this app's package is
 * replaced, but only while the floating bubble is enabled. The start call passes force=true, which
 * skips the suppressed-flag check in Companion.start.
 */
package com.zalnelor.view_ledger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机 / 应用被替换后，若悬浮记账球已开启，则恢复保活前台服务。
 */
public final class AutoBookkeepingBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither trigger, so the method returns.
        String action = intent != null ? intent.getAction() : null;
        boolean isTrigger =
            "android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action);
        if (!isTrigger) return;
        if (!BookkeepingBubble.INSTANCE.isBubbleEnabled(context)) return;
        Log.i("AutoBookkeeping",
            "收到 " + action + "，尝试恢复悬浮记账球前台保活");
        AutoBookkeepingService.Companion.start(context, true);
    }
}
