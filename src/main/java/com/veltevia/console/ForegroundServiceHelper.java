/*
 * Static wrappers that build notifications and channels and move a TaskMonitorService into and out
 * of the foreground, passing each argument unchanged to the matching Android API.
 */
package com.veltevia.console;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {}

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The int goes to Service.stopForeground(int), whose flag decides whether the notification is
     * removed or kept.
     */
    public static void stopForeground(TaskMonitorService service, int notificationBehavior) {
        service.stopForeground(notificationBehavior);
    }

    /**
     * The last argument is the foreground service type expected by the three-argument
     * startForeground.
     */
    public static void startForeground(TaskMonitorService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
