package platform;

import android.app.NotificationChannel;

/**
 * Makes notification channels (API 26+).
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {}

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
