/*
 * Posts silent, low-importance notifications that open the app's launch activity when tapped.
 * showNotification swaps in default text for a blank title or body and drops a repeat of the same
 * title within 3000 ms, using the static fields lastTitle and lastShownTime shared by every
 * caller. It then checks notification permission and whether notifications are enabled, makes sure
 * the channel exists, and posts. The notification id and the PendingIntent request code both come
 * from the title, so a later post with the same title replaces the earlier one.
 */
package ledger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 截图识别结果与失败提醒的静默通知，
 * 同一标题 3 秒内只发送一次。
 */
public final class PaymentHeadsUpNotifier {

    @NotNull
    public static final String CHANNEL_ID = "auto_bookkeeping_silent";
    /**
     * Time in epoch milliseconds of the last call that passed the repeat check, or 0 before any
     * such call.
     */
    public static long lastShownTime = 0;
    @Nullable
    public static String lastTitle = null;
    @NotNull
    public static final PaymentHeadsUpNotifier INSTANCE = new PaymentHeadsUpNotifier();
    @NotNull
    public static final String DEFAULT_TITLE = "视账本";

    /**
     * Only creates the channel when none with this id exists, so an existing channel keeps
     * whatever settings it was created with, and edits here only reach devices where it is still
     * absent.
     */
    public final void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "悬浮记账球提醒", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("截图识别结果与失败提醒（静默，不响铃不振动）");
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public final boolean showNotification(@NotNull Context context, @NotNull String title, @NotNull String body) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        String shownTitle = StringsKt.isBlank(title) ? DEFAULT_TITLE : title;
        String shownBody = StringsKt.isBlank(body) ? "点击进入视账本 查看详情" : body;
        long currentTimeMillis = System.currentTimeMillis();
        // A suppressed repeat still returns true. Example: same title at 1000 ms and at 3500 ms
        // gives a gap of 2500, which is under 3000, so nothing is posted; a call at 4000 ms posts.
        if (Intrinsics.areEqual(shownTitle, lastTitle) && currentTimeMillis - lastShownTime < 3000) {
            return true;
        }
        // This state is recorded before the permission checks, so a call that returns false still
        // opens the 3-second window, and a retry with the same title inside it returns true
        // without posting.
        lastTitle = shownTitle;
        lastShownTime = currentTimeMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        if (!managerCompat.areNotificationsEnabled()) {
            return false;
        }
        createChannel(context);

        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntentForPackage != null) {
            // NEW_TASK is needed to start an activity from a non-activity context.
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The same title always gives the same request code, and FLAG_UPDATE_CURRENT makes a
        // repeat reuse the existing PendingIntent.
        int hashCode = ("silent|" + shownTitle).hashCode();
        // An explicit mutability flag is required when targeting API 31 or later.
        PendingIntent activity = PendingIntent.getActivity(context, hashCode, launchIntentForPackage,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification on tap, and the timeout cancels it after 10 seconds
        // if it is left alone.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(shownTitle)
                .setContentText(shownBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(shownBody))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("event")
                .setAutoCancel(true)
                .setTimeoutAfter(10000L)
                .setSilent(true)
                .setContentIntent(activity)
                .build();
        // Clearing the sign bit keeps the id non-negative; a hash of -5 (0xFFFFFFFB) becomes
        // 0x7FFFFFFB.
        managerCompat.notify(hashCode & Integer.MAX_VALUE, notification);
        return true;
    }

}
