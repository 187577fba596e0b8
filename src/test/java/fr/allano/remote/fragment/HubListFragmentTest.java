/*
 * Drives the TV list screen of RemoteActivity, started through the AppWithTv rule, against
 * TvStandIn TVs that listen on the loopback address and are found by discovery. Each test sets the
 * Wi-Fi state with wifi, starts TVs with tvsOnThisMachine, which writes their UDP ports to the
 * tv.discovery property, and then runs the main looper with runFor or runUntil until rows or
 * overlays appear. Picking a row saves its connection info, shows ConnectionFragment and starts
 * ClientListenerService. The last test also types the pairing code and waits until the TV records
 * the configuration and the active state. The TVs and the property are cleared after each test.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ServiceHost;
import standin.tv.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class HubListFragmentTest {

    /**
     * TVs started by the current test, all stopped in stopTvs.
     */
    private final List<TvStandIn> tvs = new ArrayList<>();

    @Rule
    public final AppWithTv app = new AppWithTv();

    @After
    public void stopTvs() {
        tvs.forEach(TvStandIn::stop);
        // Cleared so the next test's discovery targets only its own TVs.
        System.clearProperty("tv.discovery");
    }

    /** Starts TV stand-ins and points discovery at them and at those already started. */
    private void tvsOnThisMachine(String... names) throws Exception {
        for (String name : names) {
            TvStandIn tv = new TvStandIn(name, "127.0.0.1", 0, 0);
            tv.start();
            tvs.add(tv);
        }
        StringBuilder targets = new StringBuilder("127.0.0.1:9");
        tvs.forEach(tv -> targets.append(",127.0.0.1:").append(tv.getUdpPort()));
        System.setProperty("tv.discovery", targets.toString());
    }

    /**
     * Turns Wi-Fi on or off in WifiManager and makes the shadow ConnectivityManager report the
     * Wi-Fi network as connected or disconnected.
     */
    private static void wifi(boolean enabled, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper, on which discovery reports, for the given real and clock time. */
    private static void runFor(long millis) throws InterruptedException {
        // Each step sleeps 50 ms of real time, for the sockets, and advances the looper clock by
        // 50 ms, for the screen's timers; runFor(5000) makes 100 steps.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper and the app's service calls until the condition holds. */
    private static void runUntil(ServiceHost services, BooleanSupplier condition) throws InterruptedException {
        // Each check runs the ServiceHost once before testing the condition, so calls between app
        // and TV keep moving while it waits.
        TvConnection.waitUntil(() -> {
            services.run();
            return condition.getAsBoolean();
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTvsFoundSortedByNameWithHostAndBrandIcon() throws Exception {
        wifi(true, true);
        tvsOnThisMachine("Salon SHIELD", "Bureau");
        RemoteActivity host = app.start();
        ListView list = host.findViewById(R.id.hubs);
        ListAdapter adapter = list.getAdapter();

        // Polls for up to 60 rounds of 100 ms and stops as soon as both TVs are listed; the
        // following 5 seconds let the search run on before the count is checked.
        for (int i = 0; i < 60 && adapter.getCount() < 2; i++) {
            runFor(100);
        }
        runFor(5000);

        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        // Bureau comes before Salon SHIELD, so the rows are sorted by name and not by start order.
        assertEquals("Bureau", text(first, R.id.list_item_hub));
        assertEquals("127.0.0.1", text(first, R.id.host));
        // getCreatedFromResId gives the drawable resource shown; Bureau gets ic_tv while the
        // SHIELD name gets nvidia_shield.
        assertEquals(R.drawable.ic_tv, shadowOf(((ImageView) first.findViewById(R.id.device)).getDrawable()).getCreatedFromResId());
        assertEquals("Salon SHIELD", text(second, R.id.list_item_hub));
        assertEquals(R.drawable.nvidia_shield, shadowOf(((ImageView) second.findViewById(R.id.device)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, host.findViewById(R.id.swipe_refresh).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.no_devices_error_overlay).getVisibility());

        assertEquals("Choose your TV", ((Toolbar) host.findViewById(R.id.toolbar)).getTitle().toString());

        // Clicking the second row saves its name as the connection info, replaces the content with
        // ConnectionFragment and starts ClientListenerService.
        list.performItemClick(second, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salon SHIELD", AppPreferences.getConnectionInfo(host).getName().toString());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ConnectionFragment);
        assertEquals(ClientListenerService.class.getName(), shadowOf(host.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theRefreshItemSearchesAgain() throws Exception {
        wifi(true, true);
        tvsOnThisMachine("Bureau");
        RemoteActivity host = app.start();
        ListAdapter adapter = ((ListView) host.findViewById(R.id.hubs)).getAdapter();
        runFor(5500);
        assertEquals(1, adapter.getCount());

        // A TV started after the first search stays unlisted until the refresh item is clicked.
        tvsOnThisMachine("Cuisine");
        runFor(1000);
        assertEquals(1, adapter.getCount());
        shadowOf(host).clickMenuItem(R.id.menu_action_refresh);
        // Same polling as the first test: up to 6 seconds, ending once the second TV appears.
        for (int i = 0; i < 60 && adapter.getCount() < 2; i++) {
            runFor(100);
        }

        assertEquals(2, adapter.getCount());
    }

    @Test
    public void noTvFoundShowsTheNoTvOverlay() throws Exception {
        wifi(true, true);
        tvsOnThisMachine();
        RemoteActivity host = app.start();

        runFor(5500);

        assertEquals(View.VISIBLE, host.findViewById(R.id.no_devices_error_overlay).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.swipe_refresh).getVisibility());
        assertTrue(text(host.findViewById(R.id.no_devices_error_overlay), R.id.no_devices_error_hint).startsWith("No TV found"));
        assertEquals(View.GONE, host.findViewById(R.id.no_wifi_error_button).getVisibility());
    }

    @Test
    public void wifiOffShowsTheWifiOverlay() throws Exception {
        // Wi-Fi off and disconnected: the Wi-Fi overlay replaces the list and the toolbar says so.
        wifi(false, false);
        tvsOnThisMachine();
        RemoteActivity host = app.start();

        runFor(1000);

        assertEquals(View.VISIBLE, host.findViewById(R.id.no_wifi_error_overlay).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.swipe_refresh).getVisibility());
        assertEquals("No Wi-Fi", ((Toolbar) host.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void pickingATvAndTypingItsCodeConnectsAndTheTvGetsTheConfigurationAndTheActiveState() throws Exception {
        wifi(true, true);
        tvsOnThisMachine("Salon TV");
        // Sticky, so receivers registered after this call still get the connectivity change.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceHost services = new ServiceHost();
        try {
            RemoteActivity host = app.start();
            ListView list = host.findViewById(R.id.hubs);
            runUntil(services, () -> list.getAdapter().getCount() == 1);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The click leads to the pairing screen; waiting for its pin field.
            runUntil(services, () -> host.findViewById(R.id.pairing_pin) != null);
            ((EditText) host.findViewById(R.id.pairing_pin)).setText(tvs.get(0).getPairingCode());
            host.findViewById(R.id.pairing_ok).performClick();
            runUntil(services, () -> tvs.get(0).getReceived().contains("interactive true"));

            assertTrue(tvs.get(0).getReceived().contains("configure"));
        } finally {
            // Destroys the client service run by ServiceHost even when an assertion failed.
            services.clientService.onDestroy();
        }
    }
}
