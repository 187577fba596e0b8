/*
 * Turns notification button actions into remote key presses sent through the shared
 * ClientListenerService held by RemoteApplication. All work happens in onStartCommand. When the
 * intent carries an action and that service reports CONNECTED, the action string selects a key
 * (mute, power, channel up or channel down), which is sent to the connected device. Channel keys
 * depend on the brand detected from the connected device info: arcadyan devices get CHANNEL_UP or
 * CHANNEL_DOWN, and every other brand gets DPAD_UP or DPAD_DOWN. A null intent, a missing action,
 * an unknown action or no connection sends nothing.
 */
package fr.allano.remote.service;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.KeyEvent;

import fr.allano.remote.RemoteApplication;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.RemoteUtils;

public class NotificationService extends IntentService {

	private static final String TAG = "NotificationService";
	private String pendingAction;

	public NotificationService() {
		super("NotificationService");
	}


	/**
	 * super.onStartCommand is not called, so IntentService never queues the intent for its worker
	 * thread; the key events are sent here on the thread that delivers the start command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			// Both the presence of the service and the CONNECTED state are required; a service
			// that exists but is still connecting drops the action.
			if (RemoteApplication.getService()!=null && RemoteApplication.getService().getConnectionState()==ClientListenerService.ConnectionState.CONNECTED) {
				String intentAction = intent.getAction();
				final ClientListenerService service = RemoteApplication.getService();
				// The brand is detected once per intent, although only the two channel actions use
				// it.
				Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(RemoteApplication.getConnectedDeviceInfo());
				switch (intentAction) {
					// Every key is sent as two calls, ACTION_DOWN then ACTION_UP, in that order.
					case "MUTE":
						service.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.ACTION_DOWN);
						service.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.ACTION_UP);
						break;
					case "POWER_ON_OFF":
						service.sendKeyEvent(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_DOWN);
						service.sendKeyEvent(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_UP);
						break;
					case "CHANNEL_UP":
						if (manufacturer == Manufacturer.arcadyan) {
							service.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.ACTION_DOWN);
							service.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.ACTION_UP);
						}
						else {
							service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
							service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
						}
						break;
					case "CHANNEL_DOWN":
						if (manufacturer == Manufacturer.arcadyan) {
							service.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.ACTION_DOWN);
							service.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.ACTION_UP);
						}
						else {
							service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
							service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
						}
						break;
				}
			}
		}
		// START_STICKY is returned whether or not a key was sent, asking the system to recreate
		// the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
