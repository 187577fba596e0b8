/*
 * Robolectric tests of the connected-device notification and its buttons. Each test connects to
 * the test TV server through TvConnection and presses buttons by replaying each action's saved
 * Intent into a new NotificationService. The test then compares the key lines the TV printed. One
 * test relies on the posted notification, and the other builds the notification directly for a TV
 * with a different name.
 */
package fr.allano.remote.service;

import static fr.allano.remote.service.TvConnection.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationServiceTest {

    private TvConnection connection;

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
    }

    /**
     * Takes the Intent stored in the button's PendingIntent and starts a fresh NotificationService
     * with it, which has the same effect as tapping the button.
     */
    private static void press(Notification.Action button) {
        Intent intent = shadowOf(button.actionIntent).getSavedIntent();
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void connectedNotificationShowsAndItsButtonsSendPowerAndDpadKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The preference is set before connecting so that the notification is posted when the
        // connection is made.
        AppPreferences.setPrintNotif(context, true);
        connection = TvConnection.connect("Living room TV");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously after connecting, so the check waits for it
        // rather than reading it at once.
        waitUntil(() -> shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID) != null);
        assertNotNull(manager.getNotificationChannel("RemoteAndroidTvNotification"));
        // Presses the actions in their order. The expected lines show three buttons, for power
        // (26), D-pad up (19) and D-pad down (20), and each button gives a down and an up.
        for (Notification.Action button : shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID).actions) {
            press(button);
        }

        // 6 lines is 3 buttons times a down and an up.
        waitUntil(() -> connection.printed("key").size() == 6);
        assertEquals(Arrays.asList("key 26 down", "key 26 up", "key 19 down", "key 19 up", "key 20 down", "key 20 up"),
                connection.printed("key"));
    }

    @Test
    public void channelButtonsSendChannelKeysToAnArcadyanBox() throws Exception {
        connection = TvConnection.connect("Bbox Miami");
        // Builds the notification directly instead of waiting for the posted one; for this TV name
        // the buttons at indexes 1 and 2 are expected to be channel up (166) and channel down
        // (167).
        Notification notification = NotificationHelper.buildNotification(RuntimeEnvironment.getApplication(), null);

        press(notification.actions[1]);
        press(notification.actions[2]);

        waitUntil(() -> connection.printed("key").size() == 4);
        assertEquals(Arrays.asList("key 166 down", "key 166 up", "key 167 down", "key 167 up"), connection.printed("key"));
    }
}
