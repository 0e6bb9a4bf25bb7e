/*
 * Runs a foreground service that keeps the process alive for the floating bookkeeping bubble.
 * Companion.start launches it, using startForegroundService on Android O and above. onStartCommand
 * first creates the channel and enters the foreground, then refreshes the bubble, and warms up the
 * KeepAliveEngine Flutter engine if the bubble is enabled. If it cannot enter the foreground, it
 * stops itself and returns START_NOT_STICKY. onTaskRemoved clears the bubble's suppressed flag,
 * and onDestroy removes the notification.
 */
package com.zalnelor.view_ledger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 悬浮记账球保活前台服务
 *
 * 1. 进入前台时展示常驻通知。
 * 2. 销毁时移除前台通知。
 * 3. 应用从最近任务中移除后，保活服务与悬浮球继续运行。
 */
public final class AutoBookkeepingService extends Service {

    /**
     * This differs from ScreenCaptureService's 10087, so the two foreground notifications do not
     * replace each other.
     */
    public static final int NOTIFICATION_ID = 10086;
    public static final String CHANNEL_ID = "auto_bookkeeping_service";

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The channel is created before startForeground so that, on O and above, the
            // notification posted under CHANNEL_ID has a channel to go to.
            createNotificationChannel();
            startForeground(NOTIFICATION_ID, buildNotification());
            Log.i("AutoBookkeeping", "保活服务已进入前台（常驻通知已展示）");
        } catch (Exception e) {
            // 无法进入前台时主动停止服务，且不要求系统重启
            Log.w("AutoBookkeeping", "保活服务进入前台失败，主动停止服务以避免系统杀进程", e);
            try { stopSelf(); } catch (Exception ignored) {}
            return START_NOT_STICKY;
        }
        BookkeepingBubble bubble = BookkeepingBubble.INSTANCE;
        bubble.updateBubble(this);
        // Engine warm-up happens only while the bubble is enabled. The hasEngine check skips the
        // synchronized getOrCreateEngine when an engine already exists, so a running engine is
        // never replaced from here.
        boolean shouldKeepAlive = bubble.isBubbleEnabled(this);
        if (shouldKeepAlive) {
            KeepAliveEngine engine = KeepAliveEngine.INSTANCE;
            if (!engine.hasEngine()) {
                try {
                    // A failure here is only logged; the service stays in the foreground and still
                    // returns START_STICKY.
                    engine.getOrCreateEngine(this, true);
                    Log.i("AutoBookkeeping", "保活服务启动：已拉起常驻 Flutter 引擎");
                } catch (Exception e) {
                    Log.w("AutoBookkeeping", "保活服务启动：预热常驻引擎失败", e);
                }
            }
        }
        // START_STICKY：系统回收后会重新拉起服务
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // 用户从最近任务中移除应用：解除悬浮球 suppressed 状态
        BookkeepingBubble bubble = BookkeepingBubble.INSTANCE;
        // The suppressed flag is cleared whether or not the bubble is enabled; only the refresh
        // depends on it.
        bubble.setSuppressed(false);
        Log.i("AutoBookkeeping", "最近任务被移除：保活服务与悬浮球继续运行");
        // 悬浮球仍开启时刷新其显示
        if (bubble.isBubbleEnabled(this)) {
            bubble.updateBubble(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // STOP_FOREGROUND_REMOVE removes the notification too, so it is not left behind.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
    }

    /**
     * If there is no launch intent, or building the PendingIntent throws, the notification is
     * still built, just with no tap action. FLAG_IMMUTABLE declares the mutability that Android 12
     * and later require of PendingIntents.
     */
    public final Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("悬浮记账球运行中")
            .setContentText("应用退到后台后悬浮记账球仍可使用")
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setOngoing(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true);
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                int piFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | android.app.PendingIntent.FLAG_IMMUTABLE;
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                    this, 0, launch, piFlags);
                builder.setContentIntent(pi);
            }
        } catch (Exception e) {
            Log.w("AutoBookkeeping", "构建通知点击意图失败（忽略）", e);
        }
        return builder.build();
    }

    public final void createNotificationChannel() {
        // Channels do not exist below O, and the Builder's channel id is ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "悬浮记账球保活",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("应用退到后台时保持悬浮记账球进程存活");
        channel.setShowBadge(false);
        // This runs on every onStartCommand; on Android, creating a channel again under an
        // existing ID updates its name and description but keeps the user's importance setting.
        nm.createNotificationChannel(channel);
    }

    /**
     * 伴生对象：静态 start/stop 入口。
     */
    public static final class Companion {
        public Companion() {}

        /**
         * 启动保活服务。
         *
         * @param force 为 true 时即使应用不在前台也尝试启动。
         */
        public final void start(Context context, boolean force) {
            // Without force, the service starts only when the bubble's suppressed flag is true.
            // For example, start(ctx, false) with suppressed false logs a message and returns
            // without starting anything.
            if (!force && !BookkeepingBubble.INSTANCE.getSuppressed()) {
                Log.i("AutoBookkeeping", "应用不在前台，跳过启动保活服务（避免后台启动前台服务被系统杀进程）");
                return;
            }
            android.content.Intent intent =
                new android.content.Intent(context, AutoBookkeepingService.class);
            // Any exception from starting the service is logged and swallowed, so the caller gets
            // no signal that the start failed.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception e) {
                Log.w("AutoBookkeeping", "启动保活服务失败", e);
            }
        }

        public final void stop(Context context) {
            // Stopping the service leads to onDestroy, which removes the foreground notification.
            context.stopService(new android.content.Intent(context, AutoBookkeepingService.class));
        }
    }
}
