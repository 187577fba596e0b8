/*
 * Decides on each broadcast whether ClientListenerService should run. The service is stopped when
 * no WifiManager or no connection info is available, or when the Wi-Fi network is disconnected. It
 * is started when Wi-Fi is connected and AppPreferences.isPrintNotif allows it. Any other state,
 * including connected with that preference off, leaves the service as it is. Starting and stopping
 * both check isServiceRunning first, so repeated broadcasts neither start a second instance nor
 * send redundant kill requests.
 */
package fr.allano.remote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	
	public static final String TAG = "WifiStateChangeReceiver";

    /**
     * Ici on vérifie d'une part que le wifi est disponible,
     * d'autre part que le réseau wifi est connecté.
     */
	@Override
	public void onReceive(Context context, Intent intent) {

		// The application context is used to look up the WifiManager; a null manager means Wi-Fi
		// cannot be queried, so the service is stopped.
		WifiManager wmanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wmanager == null){
			stopClientService(context);
            return;
		}
		WifiInfo wInfos = wmanager.getConnectionInfo();
        if (wInfos == null) {
            stopClientService(context);
            return;
        }
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Only the Wi-Fi network's state is checked; the state of other networks never starts
			// or stops the service.
			NetworkInfo network = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // watcher for WiFi

			// States such as CONNECTING or DISCONNECTING match neither branch, so a transition
			// passing through them keeps the current service state until CONNECTED or DISCONNECTED
			// arrives.
			if (network.getState() == NetworkInfo.State.CONNECTED && AppPreferences.isPrintNotif(context)) {
				startClientService(context);
            } else if (network.getState() == NetworkInfo.State.DISCONNECTED) {
				stopClientService(context);
			}

	}

	private void startClientService( Context context ){
		if(!ClientListenerService.isServiceRunning(context)){
            Log.v("ATVRemote.Service", "Start Service");
			// From Android O on, a service started from the background must go through
			// startForegroundService, which requires the service to promote itself to the
			// foreground soon after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent service = new Intent(context, ClientListenerService.class);
				context.startForegroundService( service );
			} else {
				Intent service = new Intent(context, ClientListenerService.class);
				context.startService( service );
			}

		}
	}

	private void stopClientService( Context context ){
		if(ClientListenerService.isServiceRunning(context)) {
			// Stopping is requested by broadcasting this action rather than by calling
			// stopService, so it takes effect only where a receiver is registered for it.
			Intent intent = new Intent("fr.allano.remote.KILL_SERVICE");
			context.sendBroadcast(intent);
		}
	}


}
