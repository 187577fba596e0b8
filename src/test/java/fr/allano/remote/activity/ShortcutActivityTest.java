/*
 * Checks what launcher shortcuts make the remote send to a TV. openShortcut creates
 * ShortcutActivity with the shortcut's extras, checks that it starts ShortcutService, then runs
 * that service's start command by hand, as Robolectric only records started services. The
 * TvConnection each test opens records the key and intent messages it receives, and tearDown stops
 * it.
 */
package fr.allano.remote.activity;

import static fr.allano.remote.service.TvConnection.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import fr.allano.remote.RemoteApplication;
import fr.allano.remote.service.ShortcutService;
import fr.allano.remote.service.TvConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShortcutActivityTest {

    /**
     * JUnit makes a new instance per test, so this stays null in the toast test and tearDown then
     * has nothing to stop.
     */
    private TvConnection connection;

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
    }

    /** Opens the shortcut as the launcher does and runs the ShortcutService it starts. */
    private static void openShortcut(Intent shortcut) {
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class, shortcut).create().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ShortcutService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ShortcutService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void channelShortcutDialsTvThenEachDigitInOrderEvenAfterARepeatedDigit() throws Exception {
        connection = TvConnection.connect("Living room TV");

        openShortcut(new Intent().putExtra("BUNDLE_EXTRAS_CHANNEL", 112));

        // Eight messages, a down and an up for each of four keys; the repeated 1 must be sent
        // twice rather than merged.
        waitUntil(() -> connection.printed("key").size() == 8);
        // KEYCODE_TV 170, then 1 (8), 1 (8), 2 (9)
        assertEquals(Arrays.asList("key 170 down", "key 170 up", "key 8 down", "key 8 up",
                "key 8 down", "key 8 up", "key 9 down", "key 9 up"), connection.printed("key"));
    }

    @Test
    public void appShortcutGoesHomeThenStartsTheApp() throws Exception {
        connection = TvConnection.connect("Living room TV");

        openShortcut(new Intent().putExtra("BUNDLE_EXTRAS_CMP", "tv.app/.Main"));

        waitUntil(() -> connection.printed("intent").size() == 1);
        // Key 3 is Android's KEYCODE_HOME, pressed and released before the intent naming the
        // component.
        assertEquals(Arrays.asList("key 3 down", "key 3 up"), connection.printed("key"));
        assertTrue(connection.printed("intent").get(0).contains("component=tv.app/.Main"));
    }

    @Test
    public void shortcutWithoutConnectionShowsTheToast() throws Exception {
        // With the application's service cleared, the test expects the not-connected toast rather
        // than any key.
        RemoteApplication.setService(null);

        openShortcut(new Intent().putExtra("BUNDLE_EXTRAS_CHANNEL", 5));

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Vous n'\u00eates pas connect\u00e9...", ShadowToast.getTextOfLatestToast());
    }
}
