/*
 * Tests the connection screen inside RemoteActivity through the AppWithTv rule, which clears the
 * service before and after each test and stops the TV connection. The first test pairs with the TV
 * through the UI with the code it shows, while the others start from TvConnection.connect and need
 * no pairing. The screen is reopened through drawer item 8 and read through its views and the
 * toolbar title. Leaving the app is checked through the service stops Robolectric records.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import java.time.Duration;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {

    /**
     * As a JUnit rule, it runs before() and after() around every test.
     */
    @Rule
    public final AppWithTv app = new AppWithTv();

    private static String text(RemoteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(RemoteActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheTvWhileConnectingAndOnceConnectedThenDisconnectGoesBackToTheDeviceList() throws Exception {
        // The TV saved by an earlier choice; the app binds to the service that connects to it.
        RemoteActivity activity = app.start(TvConnection.start("Salon TV"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // While connecting, the screen shows the TV's name and a spinner instead of the button.
        assertEquals("Salon TV", text(activity, R.id.connection_host_name));
        assertEquals(View.VISIBLE, visibility(activity, R.id.connecting_progress));
        assertEquals(View.GONE, visibility(activity, R.id.connection_button));
        assertEquals("Connecting…", toolbar.getTitle().toString());

        // The pairing dialog appears while connecting; it is filled with the code the TV holds.
        TvConnection.waitUntil(() -> activity.findViewById(R.id.pairing_pin) != null);
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(app.connection.tv.getPairingCode());
        activity.findViewById(R.id.pairing_ok).performClick();
        // Once connected, the app leaves the connection screen, so its host name view disappears.
        TvConnection.waitUntil(() -> activity.getConnectionState() == ClientListenerService.ConnectionState.CONNECTED
                && activity.findViewById(R.id.connection_host_name) == null);

        // Drawer item 8 brings the connection screen back, now in its connected state.
        activity.getDrawerFragment().selectItem(8);
        TvConnection.waitUntil(() -> activity.findViewById(R.id.connection_button) != null);
        assertEquals("Salon TV", text(activity, R.id.connection_host_name));
        assertEquals(View.VISIBLE, visibility(activity, R.id.connected_icon));
        assertEquals(View.GONE, visibility(activity, R.id.connecting_progress));
        assertEquals("Disconnect", text(activity, R.id.connection_button));
        assertEquals("Connected to Salon TV", toolbar.getTitle().toString());

        activity.findViewById(R.id.connection_button).performClick();
        // Disconnecting goes to the device list, whose hubs view is waited for, and clears the
        // saved connection.
        TvConnection.waitUntil(() -> activity.findViewById(R.id.hubs) != null);
        assertNull(AppPreferences.getConnectionInfo(activity));
        // The TV's log holds a connected line from the earlier connection.
        assertTrue(app.connection.tv.getReceived().stream().anyMatch(line -> line.startsWith("connected: ")));
    }

    @Test
    public void aTimeoutArmedWhileConnectingIsDroppedOnceConnected() throws Exception {
        RemoteActivity activity = app.start(TvConnection.connect("Salon TV"));
        activity.getDrawerFragment().selectItem(8);
        TvConnection.waitUntil(() -> activity.findViewById(R.id.connection_button) != null);
        ConnectionFragment screen = (ConnectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);

        // Moving through CONNECTING arms the timeout, and the CONNECTED state that follows must
        // drop it.
        screen.setConnectionState(ClientListenerService.ConnectionState.CONNECTING);
        screen.setConnectionState(ClientListenerService.ConnectionState.CONNECTED);
        // Six seconds of main-looper time run any delayed task due within that span, so a timeout
        // still posted would fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertNotNull(AppPreferences.getConnectionInfo(activity));
        assertEquals(ClientListenerService.ConnectionState.CONNECTED, activity.getConnectionState());
    }

    /** Leaving the app, as Android does it: the unbind does not disconnect the activity from the service. */
    @Test
    public void leavingTheAppStopsTheService() throws Exception {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // As on a device, unbinding here does not call onServiceDisconnected, so the activity
        // cannot learn of it through that callback.
        system.setUnbindServiceCallsOnServiceDisconnected(false);
        app.start(TvConnection.connect("Salon TV"));
        // Drains the stops already recorded, so the next one read is the stop caused by leaving.
        while (system.getNextStoppedService() != null) {
            // the notification's service, stopped while connecting
        }

        // pause() then stop() is the app leaving the foreground.
        app.controller.pause().stop();

        assertEquals(ClientListenerService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
    }
}
