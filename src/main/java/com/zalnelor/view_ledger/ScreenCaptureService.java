/*
 * Runs a foreground service shown while the screen is being captured for bookkeeping recognition.
 * Companion.start launches it, and onStartCommand creates the channel, enters the foreground, then
 * sets the static running flag. onDestroy clears that flag and removes the notification. Unlike
 * the keep-alive service, it returns START_NOT_STICKY on both paths, so the system does not
 * restart it. The flag is read and written either through Companion or through the static methods,
 * which share the same field.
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
 * 截屏识别期间使用的前台服务
 */
public final class ScreenCaptureService extends Service {

    /**
     * This has its own ID and channel, separate from AutoBookkeepingService, so both notifications
     * can be shown at once.
     */
    public static final int NOTIFICATION_ID = 10087;
    public static final String CHANNEL_ID = "auto_bookkeeping_capture";

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            createNotificationChannel();
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            // 无法进入前台时主动停止服务
            Log.w("AutoBookkeeping", "截屏前台服务进入前台失败，主动停止服务以避免系统杀进程", e);
            try { stopSelf(); } catch (Exception ignored) {}
            return START_NOT_STICKY;
        }
        // running is set only after startForeground returns, so a true value means the service has
        // reached the foreground.
        running = true;
        Log.i("AutoBookkeeping", "截屏前台服务已进入前台，可开始投影截取");
        // START_NOT_STICKY：被系统回收后不重启
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before stopForeground, so it becomes false even if stopForeground
        // throws.
        running = false;
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
    }

    public final Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在截屏识别")
            .setContentText("视账本正在截取当前屏幕用于记账识别")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true);
        try {
            // If there is no launch intent, or this throws, the notification is built without a
            // tap action. FLAG_IMMUTABLE meets the mutability rule of Android 12 and later.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                int piFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | android.app.PendingIntent.FLAG_IMMUTABLE;
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                    this, 0, launch, piFlags);
                builder.setContentIntent(pi);
            }
        } catch (Exception e) {
            Log.w("AutoBookkeeping", "构建截屏通知点击意图失败（忽略）", e);
        }
        return builder.build();
    }

    public final void createNotificationChannel() {
        // There is no channel API below O, so this returns and the notification is posted without
        // a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "自动记账截屏",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("悬浮记账球截屏期间的前台服务提示");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * 伴生对象：静态启动 / 停止入口 + 运行态标记。
     */
    public static final class Companion {
        public Companion() {}

        /**
         * Both Companion accessors forward to the static field, so the Companion and static routes
         * always see the same value.
         */
        public final boolean isRunning() {
            return ScreenCaptureService.isRunning();
        }

        public final void setRunning(boolean value) {
            ScreenCaptureService.setRunningState(value);
        }

        /**
         * This only resets the flag; it does not stop the service.
         */
        public final void clearRunning() {
            setRunning(false);
        }

        /**
         * Unlike the keep-alive start, there is no force or suppressed check. A failed start is
         * logged and swallowed, and running stays false.
         */
        public final void start(Context context) {
            android.content.Intent intent =
                new android.content.Intent(context, ScreenCaptureService.class);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception e) {
                Log.w("AutoBookkeeping", "启动截屏前台服务失败", e);
            }
        }

        public final void stop(Context context) {
            // If the service is running, stopService leads to onDestroy, which clears running. If
            // it is not running, the flag is left unchanged.
            context.stopService(new android.content.Intent(context, ScreenCaptureService.class));
        }
    }

    /**
     * 运行态标记：服务已进入前台时为 true，进程内可见，不持久化。
     */
    public static volatile boolean running;

    /**
     * The read goes straight to the volatile field, so a value written on another thread is seen
     * without locking. A new process starts with false.
     */
    public static final boolean isRunning() { return running; }

    /**
     * This sets the flag without touching the service itself, so it can disagree with the
     * service's real state until the next onStartCommand or onDestroy.
     */
    public static final void setRunningState(boolean value) { running = value; }
}
