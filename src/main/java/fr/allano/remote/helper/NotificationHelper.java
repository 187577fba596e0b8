/*
 * Builds and removes the app's notification. It shows the app name and an optional device name,
 * opens RemoteActivity when tapped, and carries three buttons that each send an action string to
 * NotificationService. On Android 8.0 and later the channel is registered before building, and the
 * builder uses the same channel id.
 */
package fr.allano.remote.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.service.NotificationService;

public class NotificationHelper {
    private static final String tag = "NotificationHelper";

    /**
     * cancel removes only a notification posted with this id, so posting code must use the same
     * value.
     */
    public static int NOTIFICATION_ID = 369;

    private static PendingIntent getContentIntent(Context context) {
        Intent intent = new Intent(context, RemoteActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for RemoteActivity and
        // updates its extras on each build.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Notification buildNotification(Context context, String deviceName) {

        String title = context.getString(R.string.app_name);

        PendingIntent contentIntent = getContentIntent(context);


        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("RemoteAndroidTvNotification", title, NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "RemoteAndroidTvNotification")
                        .setContentTitle(title)
                        .setColor(context.getResources().getColor(R.color.remote_input_background))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(contentIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(false);

        // Without a device name the notification shows only its title.
        if (deviceName != null) {
            builder.setContentText(deviceName);
        }

        builder.addAction(buildAction(context, R.drawable.ic_power, "POWER_ON_OFF"));
        builder.addAction(buildAction(context, R.drawable.ic_keyboard_arrow_up_white, "CHANNEL_UP"));
        builder.addAction(buildAction(context, R.drawable.ic_keyboard_arrow_down_white, "CHANNEL_DOWN"));

        return builder.build();
    }

    private static NotificationCompat.Action buildAction(Context context, int iconId, String action) {
        Intent contentIntent = new Intent(context, NotificationService.class);
        contentIntent.setAction(action);
        // All three buttons use request code 1, yet they remain separate PendingIntents because
        // their Intents differ by action.
        PendingIntent contentPendingIntent = PendingIntent.getService(context, 1, contentIntent, 0);
        return new NotificationCompat.Action(iconId, null, contentPendingIntent);
    }

    public static void cancel(final Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
