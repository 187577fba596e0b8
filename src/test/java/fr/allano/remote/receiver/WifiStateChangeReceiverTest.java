/*
 * Robolectric test of WifiStateChangeReceiver. It sets the Wi-Fi state in the shadow
 * ConnectivityManager and calls onReceive directly with a connectivity intent. A connection is
 * expected to start ClientListenerService, and a loss to broadcast the kill action.
 */
package fr.allano.remote.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collections;

import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiStateChangeReceiverTest {

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state follows the given state; any state other
     * than CONNECTED gets DISCONNECTED detail.
     */
    private static void setWifi(Context context, NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void wifiConnectedStartsTheServiceAndWifiLostSendsTheKillBroadcast() {
        Application context = RuntimeEnvironment.getApplication();
        AppPreferences.setPrintNotif(context, true);
        WifiStateChangeReceiver receiver = new WifiStateChangeReceiver();

        setWifi(context, NetworkInfo.State.CONNECTED);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ClientListenerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Reports ClientListenerService as running before the loss, so the receiver has a running
        // service when Wi-Fi drops.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ClientListenerService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        setWifi(context, NetworkInfo.State.DISCONNECTED);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only the first broadcast of the test is checked, so this expects the connect step to
        // have sent none.
        assertEquals("fr.allano.remote.KILL_SERVICE", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }
}
