/*
 * Runs the remote-control screen. A navigation drawer chooses which fragment fills the content
 * area, and a bound ClientListenerService, published through RemoteApplication, carries the link
 * to the TV device. Device callbacks arrive in deviceListener and go through
 * onConnectionStateChanged, which refreshes the drawer, switches screens and sets the title; IME
 * and voice events go to whichever remote fragment is current. The lifecycle sets the call order:
 * onResume sets resumed, registers a connectivity receiver and binds the service when a device is
 * saved, onPause unbinds, and onStop stops the client service. When the connected device is
 * flagged "vstb", a separate UPnP service is bound to find media renderers on the same host.
 */
package fr.allano.remote.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.bboxapi.BboxApi;
import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.MediaServerAdapter;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.Screen;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.dlna.DlnaRegistryListener;
import fr.allano.remote.dlna.DlnaService;
import fr.allano.remote.fragment.ApplicationFragment;
import fr.allano.remote.fragment.ChannelListFragment;
import fr.allano.remote.fragment.ConnectionFragment;
import fr.allano.remote.fragment.EpgPagerFragment;
import fr.allano.remote.fragment.HubListFragment;
import fr.allano.remote.fragment.MediaServerFragment;
import fr.allano.remote.fragment.NavigationDrawerFragment;
import fr.allano.remote.fragment.PairingFragment;
import fr.allano.remote.fragment.RecommendationFragment;
import fr.allano.remote.fragment.RemoteControlFragment;
import fr.allano.remote.fragment.TouchpadRemoteControlFragment;
import fr.allano.remote.fragment.SettingsFragment;
import fr.allano.remote.fragment.VideoFragment;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.service.ClientListenerService;

import java.util.Locale;
import java.util.Map;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;

/**
 * The main {@link android.app.Activity} of the remote control app.
 */
public class RemoteActivity
		extends AppCompatActivity
		implements TextToSpeech.OnInitListener, NavigationDrawerFragment.DrawerCallbacks,
		HubListFragment.HubSelectionListener, PairingFragment.PairingListener {

	private static final String TAG = "RemoteActivity";
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment drawerFragment;
	/**
	 * Anchor view for the connection-failure snackbar.
	 */
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Last state handled by onConnectionStateChanged, which skips repeats; onStart and onResume
	 * set it to null so the next state is processed again.
	 */
	private ClientListenerService.ConnectionState connectionState;
	/**
	 * Used to store the last screen title. For use in
	 * {@link #updateOptionsMenu()}.
	 */
	private CharSequence title;
	/**
	 * Gates showFragment and onConnectionStateChanged, which do nothing while it is false; set in
	 * onResume and cleared in onPause.
	 */
	private boolean resumed = false; // onResume has been called ?
	/**
	 * Set by onConfigureSuccess and cleared on connecting, disconnect or DISCONNECTED; the handler
	 * changes service activity only while it is true.
	 */
	private boolean connected = false; // connect to hub has been completed
	private ConnectionFragment homeFragment = null;
	private HubListFragment deviceFragment = null;
	/**
	 * Fragment last passed to showFragment, or restored in onCreate; its type decides the title,
	 * back handling and which remote gets IME and voice events.
	 */
	private Fragment currentFragment;
	/**
	 * Drawer position of the current screen, persisted as the control mode; 8 is the connection
	 * entry and 6 the guide opened by VIEW intents.
	 */
	private int drawerItem = 0;
	private PairingFragment pairingFragment = null;

	private RemoteControlFragment dpadFragment = null;
	private TouchpadRemoteControlFragment touchpadFragment = null;

	/**
	 * Set as soon as bindService is called, before onServiceConnected, so a second bind request is
	 * not made while the first is pending.
	 */
	private boolean serviceBound = false;
	/**
	 * Request id cancelled through BboxApi on disconnect() and on a DISCONNECTED state, then
	 * cleared.
	 */
	private String pendingRequest = null;

	private ApplicationFragment appsFragment = null;
	private ChannelListFragment channelsFragment = null;

	/**
	 * Replaced by a new instance each time the screen is shown, unlike the other cached fragments.
	 */
	private VideoFragment youtubeFragment = null;

	private EpgPagerFragment epgFragment = null;
	private RecommendationFragment recommendationsFragment = null;
	private SettingsFragment settingsFragment = null;

	private MediaServerFragment dlnaFragment = null;

	private TextToSpeech textToSpeech;

	private EpgChannel epgChannel;

	/**
	 * Country code from RemoteUtils; drawer positions 5 and 6 open only when it equals "fr",
	 * ignoring case.
	 */
	private String country;

	/**
	 * Registered with the service in onServiceConnected; turns device callbacks into
	 * connection-state changes and forwards IME, voice and completion events to the remotes.
	 */
	private final Device.Listener deviceListener = new Device.Listener() {
		private boolean voiceActive = false;

		@Override
		public void onAsset(Device device, String id, Map<String, String> map, byte[] bytes) {

		}

		@Override
		public void onBugReportStatus(Device device, int status) {

		}

		@Override
		public void onCompletionInfo(Device device, CompletionInfo[] completionInfoArray) {
			// Completions go to every remote that exists, current or not, while IME and voice
			// events go only to the current, attached one.
			if (dpadFragment != null)
				dpadFragment.setCompletions(completionInfoArray);
			if (touchpadFragment != null)
				touchpadFragment.setCompletions(completionInfoArray);
		}

		@Override
		public void onConfigureSuccess(Device device) {
			// If the activity is resumed and the service is set, activation is sent at once;
			// otherwise onResume, or the CONNECTED branch, sends it later.
			connected = true;

			if (resumed && RemoteApplication.getService() != null) {
				sendConnectedMessage();
			}
		}

		@Override
		public void onConnectFailed(Device device) {
			Log.w(TAG, "Connect failed: " + device);

			// Forgets the saved device so onResume does not bind the service for it again.
			AppPreferences.setConnectionInfo(RemoteActivity.this, null);

			onConnectionStateChanged(ClientListenerService.ConnectionState.DISCONNECTED);

			// The snackbar stays until dismissed; its text is enlarged to 16 and may wrap over up
			// to five lines.
			Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.error_connecting), Snackbar.LENGTH_INDEFINITE);
			View sbView = snackbar.getView();
			TextView textView = sbView.findViewById(R.id.snackbar_text);
			textView.setMaxLines(5);  // show multiple line
			textView.setTextSize(16);
			TextView buttonView = sbView.findViewById(R.id.snackbar_action);
			buttonView.setTextSize(16);
			snackbar.show();
		}

		@Override
		public void onConnected(Device device) {
			onConnectionStateChanged(ClientListenerService.ConnectionState.CONNECTED);
		}

		@Override
		public void onConnecting(Device device) {
			// Stays false until configuration succeeds again, so the handler leaves service
			// activity unchanged in the meantime.
			connected = false;

			onConnectionStateChanged(ClientListenerService.ConnectionState.CONNECTING);
		}

		@Override
		public void onDeveloperStatus(Device device, boolean isDeveloper) {

		}

		@Override
		public void onDisconnected(Device device) {
			connected = false;

			onConnectionStateChanged(ClientListenerService.ConnectionState.DISCONNECTED);
		}

		@Override
		public void onException(Device device, Exception exception) {
			Log.e("ATVRemote.Activity", String.format("Received exception; %s ", exception.getMessage()));
		}

		@Override
		public void onHideIme(Device sourceDevice) {
			// Only a remote that is both current and attached with a view is called;
			// isFragmentActive keeps calls away from a removed or detached fragment.
			if (isFragmentActive(dpadFragment) && currentFragment == dpadFragment) {
				dpadFragment.hideIme();
			} else if (isFragmentActive(touchpadFragment) && currentFragment == touchpadFragment) {
				touchpadFragment.hideIme();
			}
		}

		@Override
		public void onConfigureFailure(Device device, int errorCode) {

		}

		@Override
		public void onPairingRequired(Device device) {
			// While paused, showFragment would ignore the pairing screen, so the device is
			// forgotten and pairing is cancelled instead.
			if (resumed) {
				showPairingFragment(device);
			} else {
				AppPreferences.setConnectionInfo(RemoteActivity.this, null);

				if (RemoteApplication.getService() != null) {
					RemoteApplication.getService().cancelPairing();
				}
			}
		}

		@Override
		public void onShowIme(Device sourceDevice, EditorInfo editorInfo, boolean restarting, ExtractedText extractedText) {
			if (isFragmentActive(dpadFragment) && currentFragment == dpadFragment) {
				dpadFragment.showIme(editorInfo);
			} else if (isFragmentActive(touchpadFragment) && currentFragment == touchpadFragment) {
				touchpadFragment.showIme(editorInfo);
			}
		}

		@Override
		public void onStartVoice(Device sourceDevice) {
			// Resets the flag that onVoiceSoundLevel sets on the first level report of a voice
			// session.
			voiceActive = false;
			if (isFragmentActive(dpadFragment) && currentFragment == dpadFragment) {
				dpadFragment.startVoice(false);
			} else if (isFragmentActive(touchpadFragment) && currentFragment == touchpadFragment) {
				touchpadFragment.startVoice(false);
			}

		}

		@Override
		public void onStopVoice(Device sourceDevice) {
			voiceActive = false;
			if (isFragmentActive(dpadFragment) && currentFragment == dpadFragment) {
				dpadFragment.stopVoice();
			} else if (isFragmentActive(touchpadFragment) && currentFragment == touchpadFragment) {
				touchpadFragment.stopVoice();
			}
		}

		@Override
		public void onVoiceSoundLevel(Device device, int level) {
			if (isFragmentActive(dpadFragment) && currentFragment == dpadFragment) {
				dpadFragment.setVoiceSoundLevel(level);
			} else if (isFragmentActive(touchpadFragment) && currentFragment == touchpadFragment) {
				touchpadFragment.setVoiceSoundLevel(level);
			}
			if (!voiceActive) {
				voiceActive = true;
			}
		}
	};

	/**
	 * Message 1 activates the service and message 2 deactivates it, both ignored unless a service
	 * exists and configuration has succeeded. The send methods and onPause clear the whole queue
	 * first, which also drops runnables posted by disconnect().
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ClientListenerService service = RemoteApplication.getService();
			switch (msg.what) {
				case 1:
					if (service != null && connected) {
						service.setActive(true);
					}
					break;
				case 2:
					if (service != null && connected) {
						service.setActive(false);
					}
					break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			Log.v(TAG, "Service connected !");

			serviceBound = true;
			// The service is published in RemoteApplication and given the device listener before
			// its current state is replayed and configuration is requested.
			RemoteApplication.setService(((ClientListenerService.LocalBinder) service).getService());
			RemoteApplication.getService().setDeviceListener(deviceListener);

			if (dpadFragment != null) {
				// Remotes created before the bind completed get the service as their input
				// connection here.
				dpadFragment.setInputConnection(RemoteApplication.getService());
			}
			if (touchpadFragment != null) {
				touchpadFragment.setInputConnection(RemoteApplication.getService());
			}

			// The service may already be connected, so its present state is replayed rather than
			// waiting for a callback.
			onConnectionStateChanged(RemoteApplication.getService().getConnectionState());
			onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.v(TAG, "Service disconnected !");

			// With the global reference cleared, getConnectionState reports CONNECTING until a
			// service is bound again.
			RemoteApplication.setService(null);

			serviceBound = false;

			if (dpadFragment != null) {
				dpadFragment.setInputConnection(null);
			}
			if (touchpadFragment != null) {
				touchpadFragment.setInputConnection(null);
			}

			onConnectionStateChanged(ClientListenerService.ConnectionState.DISCONNECTED);
		}
	};
	/**
	 * Registered while resumed. It treats the network as available on a connectivity broadcast
	 * without EXTRA_NO_CONNECTIVITY, or when Bluetooth reaches STATE_ON; a connectivity broadcast
	 * carrying EXTRA_NO_CONNECTIVITY true leaves connAvailable false and does nothing.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean connAvailable = false;
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				connAvailable =
						!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
					BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
				connAvailable = true;
			}

			// With no service, getConnectionState returns CONNECTING, which is not CONNECTED, so a
			// reconnect is attempted then too.
			if (connAvailable && getConnectionState() != ClientListenerService.ConnectionState.CONNECTED && resumed) {
				reconnect();
			}
		}
	};
	/**
	 * Shared with DlnaRegistryListener and MediaServerFragment, and exposed through
	 * getDlnaController.
	 */
	private MediaServerAdapter dlnaController = new MediaServerAdapter(this);
	private org.jupnp.UpnpService upnpService;
	private DlnaRegistryListener dlnaRegistryListener;
	/**
	 * Renderer cached by onMediaRendererFound and returned by findMediaRenderer.
	 */
	private RemoteService mediaRenderer;
	/**
	 * Bound in the CONNECTED branch of onConnectionStateChanged and unbound in onDestroy.
	 */
	private ServiceConnection dlnaServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is used directly as the UPnP service; the listener is added before
			// existing devices are replayed and a search is started, so devices seen both ways may
			// reach addDevice twice.
			upnpService = (org.jupnp.UpnpService) service;
			dlnaRegistryListener = new DlnaRegistryListener(RemoteActivity.this, dlnaController);

			// Get ready for future device advertisements
			upnpService.getRegistry().addListener(dlnaRegistryListener);

			// Now add all devices to the list we already know about
			for (org.jupnp.model.meta.Device device : upnpService.getRegistry().getDevices()) {
				dlnaRegistryListener.addDevice(device);
			}

			// Search for all devices
			upnpService.getControlPoint().search();
		}

		public void onServiceDisconnected(ComponentName className) {
			// onDestroy unbinds and removes the listener only while this field is non-null.
			upnpService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote);

		// The result of this request is only logged in onRequestPermissionsResult under code 9999.
		requestAudioPermission();

		coordinatorLayout = findViewById(R.id.coordinator);
		// The activity is its own init listener; see onInit.
		textToSpeech = new TextToSpeech(this, this);
		// Starting drawer position restored from preferences; a VIEW intent below overrides it
		// with 6.
		drawerItem = AppPreferences.getControlMode(this);

		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.action_bar_text_color));
		setSupportActionBar(toolbar);
		// setUp comes after setSupportActionBar, since getSupportActionBar returns the toolbar's
		// bar only once it is set.
		drawerFragment.setUp(drawerLayout, getSupportActionBar());

		// Non-null only when the fragment manager restored the content fragment after a
		// recreation.
		currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
		country = RemoteUtils.getCountryCode(this);

		// Restore the fragment references after a recreation
		if (currentFragment != null) {
			refreshTitleAndMenu();
			if (currentFragment instanceof HubListFragment) {
				deviceFragment = (HubListFragment) currentFragment;
			} else {
				if (currentFragment instanceof ConnectionFragment) {
					homeFragment = (ConnectionFragment) currentFragment;
				}
				if (currentFragment instanceof PairingFragment) {
					pairingFragment = (PairingFragment) currentFragment;
				}
				// The remotes take the service's input connection and the TV's events, and the
				// guide the VIEW intents, through these references.
				if (currentFragment instanceof RemoteControlFragment) {
					dpadFragment = (RemoteControlFragment) currentFragment;
				}
				if (currentFragment instanceof TouchpadRemoteControlFragment) {
					touchpadFragment = (TouchpadRemoteControlFragment) currentFragment;
				}
				if (currentFragment instanceof EpgPagerFragment) {
					epgFragment = (EpgPagerFragment) currentFragment;
				}
			}
		}

		// A VIEW intent at launch opens drawer position 6, the guide, which shows only when the
		// country is "fr".
		if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
			drawerItem = 6;
			drawerFragment.selectItem(drawerItem);
		}
	}

	@Override
	protected void onStart() {
		// Reactivates the service and replays its state if a binding survived; clearing
		// connectionState makes the replay pass the repeat check.
		if (serviceBound && RemoteApplication.getService() != null) {
			RemoteApplication.getService().setActive(true);
			connectionState = null;
			onConnectionStateChanged(RemoteApplication.getService().getConnectionState());
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on each resume and unregistered in onPause.
		registerReceiver(connectivityReceiver, filter);

		if (RemoteApplication.getService() != null) {
			// Schedules activation, which waits for connected, then forces a NO_CONNECTION pass.
			// That state has no switch case, so it only refreshes the drawer and title and makes
			// the next real state count as a change.
			sendConnectedMessage();
			connectionState = null;
			onConnectionStateChanged(ClientListenerService.ConnectionState.NO_CONNECTION);
		}

		// A saved device triggers a bind; otherwise the device list is shown only when no screen
		// is shown yet.
		if (AppPreferences.getConnectionInfo(this) != null) {
			bindClientListenerService();
		} else if (currentFragment == null) {
			showDeviceFragment();
		}
	}

	@Override
	protected void onPause() {
		// Pending activation messages and posted runnables are dropped before resumed is cleared.
		handler.removeCallbacksAndMessages(null);
		resumed = false;
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that is caught and logged.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Cannot unregister connection change receiver", e);
		}
		unbindClientListenerService();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// onPause has already unbound, so only the service is checked.
		if (RemoteApplication.getService() != null) {
			// After onPause, RemoteApplication still holds the service, because unbindService does
			// not call onServiceDisconnected; it is deactivated and the client service stopped
			// through the application.
			RemoteApplication.getService().setActive(false);
			((RemoteApplication) getApplication()).stopClientService();
		}
		super.onStop();
	}

	/**
	 * A fragment counts as active only with a view and while neither removing nor detached.
	 */
	private boolean isFragmentActive(Fragment fragment) {
		return fragment != null && !fragment.isRemoving() && !fragment.isDetached() && fragment.getView() != null;
	}

	private void showHomeFragment() {
		// If the connection screen is already current, only its state is refreshed; otherwise
		// deactivation is scheduled and the screen is swapped in.
		if (currentFragment instanceof ConnectionFragment) {
			if (resumed && isFragmentActive(homeFragment)) {
				homeFragment.setConnectionState(getConnectionState());
			}
		} else {
			if (homeFragment == null) {
				homeFragment = new ConnectionFragment();
			}

			// Deactivation fires after 1000 ms unless a sendConnectedMessage in between clears it.
			sendDisconnectedMessageDelayed();

			showFragment(homeFragment);
		}
	}

	private void showDeviceFragment() {
		// Like the other show methods, this reuses the cached instance and does nothing when a
		// fragment of the same type is already current.
		if (!(currentFragment instanceof HubListFragment)) {
			if (deviceFragment == null) {
				deviceFragment = new HubListFragment();
			}

			showFragment(deviceFragment);
		}

	}

	private void showPairingFragment(Device device) {
		if (!(currentFragment instanceof PairingFragment)) {
			if (pairingFragment == null) {
				pairingFragment = new PairingFragment();
			}

			// The device is set on every call, including on a reused instance, before the screen
			// is swapped in.
			pairingFragment.setDevice(device);
			showFragment(pairingFragment);
		}
	}

	private void showTouchpadFragment() {
		if (!(currentFragment instanceof TouchpadRemoteControlFragment)) {
			if (touchpadFragment == null) {
				touchpadFragment = new TouchpadRemoteControlFragment();
			}
			// The service may be null while unbound; onServiceConnected then supplies it later.
			touchpadFragment.setInputConnection(RemoteApplication.getService());
			showFragment(touchpadFragment);
		}
	}

	private void showDpadFragment() {
		if (!(currentFragment instanceof RemoteControlFragment)) {
			if (dpadFragment == null) {
				dpadFragment = new RemoteControlFragment();
			}
			dpadFragment.setInputConnection(RemoteApplication.getService());
			showFragment(dpadFragment);
		}
	}

	private void showAppsFragment() {
		if (!(currentFragment instanceof ApplicationFragment)) {
			if (appsFragment == null) {
				appsFragment = new ApplicationFragment();
			}
			showFragment(appsFragment);
		}
	}

	private void showChannelsFragment() {
		if (!(currentFragment instanceof ChannelListFragment)) {
			if (channelsFragment == null) {
				channelsFragment = new ChannelListFragment();
			}
			showFragment(channelsFragment);
		}
	}

	private void showYoutubeFragment() {
		if (!(currentFragment instanceof VideoFragment)) {
			// A new instance is built each time instead of reusing the field.
			youtubeFragment = new VideoFragment();
			showFragment(youtubeFragment);
		}
	}

	private void showEpgFragment() {
		if (!(currentFragment instanceof EpgPagerFragment)) {
			if (epgFragment == null) {
				epgFragment = new EpgPagerFragment();
			}
			showFragment(epgFragment);

		}
	}

	private void showRecommendationsFragment() {
		if (!(currentFragment instanceof RecommendationFragment)) {
			if (recommendationsFragment == null) {
				recommendationsFragment = new RecommendationFragment();
			}
			showFragment(recommendationsFragment);
		}
	}

	private void showSettingsFragment() {
		if (!(currentFragment instanceof SettingsFragment)) {
			if (settingsFragment == null) {
				settingsFragment = new SettingsFragment();
			}
			showFragment(settingsFragment);

		}
	}

	private void showDlnaFragment() {
		// DLNA is enabled only by the CONNECTED branch for a vstb device; otherwise the D-pad
		// remote is shown instead.
		if (drawerFragment.getMenuAdapter().isDlnaEnabled()) {
			if (!(currentFragment instanceof MediaServerFragment)) {
				if (dlnaFragment == null) {
					dlnaFragment = new MediaServerFragment(dlnaController);
				}
				showFragment(dlnaFragment);

			}
		} else {
			showDpadFragment();
			Log.w(TAG, "Attempt to display DLNA fragment whereas DLNA is disabled !");
		}
	}

	/**
	 * Asks the service for configuration on KitKat and later unless the saved device is detected
	 * as a freebox; success comes back through onConfigureSuccess, which sets connected.
	 */
	private void onServiceReady() {
		Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(AppPreferences.getConnectionInfo(this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && manufacturer != Manufacturer.freebox) {
			if (RemoteApplication.getService() != null) {
				RemoteApplication.getService().requestConfiguration();
			}
		}
	}

	/**
	 * Does nothing while paused, so callers' screen changes are lost then. Analytics are sent only
	 * for the eight listed screen types; the commit allows state loss, so it also runs after state
	 * has been saved.
	 */
	private void showFragment(Fragment fragment) {
		if (resumed) {
			if (fragment instanceof ApplicationFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.APPS.name());
			} else if (fragment instanceof ChannelListFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.CHANNELS.name());
			} else if (fragment instanceof EpgPagerFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.EPG_NOW.name());
			} else if (fragment instanceof RecommendationFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.RECOMMENDATIONS.name());
			} else if (fragment instanceof SettingsFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.SETTINGS.name());
			} else if (fragment instanceof VideoFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.YOUTUBE.name());
			} else if (fragment instanceof RemoteControlFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.DPAD.name());
			} else if (fragment instanceof TouchpadRemoteControlFragment) {
				Analytics.getInstance(this).sendScreenView(Screen.TOUCHPAD.name());
			}
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, fragment)
					.commitAllowingStateLoss();
			// The commit runs asynchronously, but currentFragment is updated at once so later type
			// checks see the new screen.
			currentFragment = fragment;
			refreshTitleAndMenu();
		}
	}

	private void refreshTitleAndMenu() {
		updateTitle();
		invalidateOptionsMenu();
	}

	/**
	 * Picks the title by fragment type. For the connection screen, no service or CONNECTING gives
	 * the connecting title, and CONNECTED with a saved device gives "connected to" plus its name;
	 * otherwise the default title stays.
	 */
	private void updateTitle() {
		String newTitle = getString(R.string.action_bar_title_default);

		if (currentFragment instanceof RemoteControlFragment) {
			newTitle = getString(R.string.dpad_section);
		} else if (currentFragment instanceof TouchpadRemoteControlFragment) {
			newTitle = getString(R.string.touchpad_section);
		} else if (currentFragment instanceof ApplicationFragment) {
			newTitle = getString(R.string.applications_section);
		} else if (currentFragment instanceof ChannelListFragment) {
			newTitle = getString(R.string.channels_section);
		} else if (currentFragment instanceof SettingsFragment) {
			newTitle = getString(R.string.settings_section);
		} else if (currentFragment instanceof RecommendationFragment) {
			newTitle = getString(R.string.recommendation_section);
		} else if (currentFragment instanceof EpgPagerFragment) {
			newTitle = getString(R.string.epg_section);
		} else if (currentFragment instanceof VideoFragment) {
			newTitle = getString(R.string.youtube_section);
		} else if (currentFragment instanceof MediaServerFragment) {
			newTitle = getString(R.string.dlna_section);
		} else if (currentFragment instanceof HubListFragment) {
			newTitle = getString(R.string.app_name);
		}

		if (currentFragment instanceof ConnectionFragment) {
			if (RemoteApplication.getService() == null || RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTING) {
				newTitle = getString(R.string.action_bar_title_connecting);
			} else if (RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
				DeviceInfo deviceInfo = AppPreferences.getConnectionInfo(this);
				if (deviceInfo != null) {
					newTitle = getString(R.string.action_bar_title_connected_to, deviceInfo.getName());
				}
			}
		}

		setActionBarTitle(newTitle);
	}

	private void setActionBarTitle(String newTitle) {
		// Only a changed title is applied; it is also kept for updateOptionsMenu.
		if (!TextUtils.equals(newTitle, title)) {
			title = newTitle;
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
				actionBar.show();
			}
		}
	}

	/**
	 * Ignored while paused or when the state equals the last one handled; for example, CONNECTED
	 * reported twice is processed once.
	 */
	private void onConnectionStateChanged(ClientListenerService.ConnectionState state) {
		if (resumed && connectionState != state) {
			connectionState = state;

			drawerFragment.refreshItems();

			switch (state) {
				case CONNECTING:
					// During connection a VIEW intent keeps the guide selected; otherwise the
					// drawer goes to position 8, the connection entry.
					if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
						drawerItem = 6;
						drawerFragment.selectItem(drawerItem);
					} else {
						drawerFragment.selectItem(8);
					}
					break;

				case CONNECTED:
					// Position 8 becomes 0, so after connecting the D-pad remote is shown instead
					// of the connection entry.
					if (drawerItem == 8) {
						drawerItem = 0;
					}
					if (resumed && connected) {
						sendConnectedMessage();
					}
					/*
					 * Bind the DLNA service when the connected device supports it
					 */
					DeviceInfo deviceInfo = RemoteApplication.getConnectedDeviceInfo();
					// A device counts as vstb when its name, lower-cased, contains "vstb" or the
					// preference flag is set.
					if ((deviceInfo != null && deviceInfo.getName().toString().toLowerCase().contains("vstb")) || AppPreferences.isVstb(this)) {
						bindService(new Intent(this, DlnaService.class), dlnaServiceConnection, Context.BIND_AUTO_CREATE);
						drawerFragment.getMenuAdapter().setDlnaEnabled(true);
					}
					/*
					 * Select the current drawer item
					 */
					drawerFragment.selectItem(drawerItem);
					break;

				case DISCONNECTED:
					connected = false;

					// A pairing screen falls back to the device list; a connection screen falls
					// back to the device list when no service is bound, since getConnectionState
					// then reports CONNECTING, and otherwise refreshes the connection screen.
					if (currentFragment instanceof PairingFragment) {
						showDeviceFragment();
					} else if (currentFragment instanceof ConnectionFragment) {
						if (getConnectionState() == ClientListenerService.ConnectionState.CONNECTING) {
							showDeviceFragment();
						} else {
							showHomeFragment();
						}
					} else if (!(currentFragment instanceof RemoteControlFragment) &&
							!(currentFragment instanceof ApplicationFragment) &&
							!(currentFragment instanceof ChannelListFragment) &&
							!(currentFragment instanceof VideoFragment) &&
							!(currentFragment instanceof SettingsFragment)) {
						// Screens outside the listed types reselect drawerItem; the listed ones
						// switch to position 8.
						drawerFragment.selectItem(drawerItem);
					} else {
						drawerFragment.selectItem(8);
					}

					// An outstanding request is cancelled only if a BboxApi instance exists, and
					// cleared either way.
					if (pendingRequest != null) {
						BboxApi bboxApi = BboxApi.getInstance(false);
						if (bboxApi != null) {
							bboxApi.cancelRequest(pendingRequest);
						}
						pendingRequest = null;
					}
					break;
			}

			// The connection screen is kept in step with the state just handled.
			if (currentFragment instanceof ConnectionFragment) {
				((ConnectionFragment) currentFragment).setConnectionState(getConnectionState());
			}
			updateTitle();
		}
	}

	/**
	 * Disconnects from the current device, forgets it and goes back to the device list.
	 */
	public void disconnect() {
		// Disconnects and stops the service, cancels any pending request and forgets the device,
		// then posts the screen reset.
		if (RemoteApplication.getService() != null) {
			RemoteApplication.getService().disconnect();
		}

		((RemoteApplication) getApplication()).stopClientService();

		if (pendingRequest != null) {
			BboxApi bboxApi = BboxApi.getInstance(false);
			if (bboxApi != null) {
				bboxApi.cancelRequest(pendingRequest);
			}
			pendingRequest = null;
		}

		AppPreferences.setConnectionInfo(this, null);

		// The reset runs on a later turn of the message loop; a later removeCallbacksAndMessages
		// from onPause or the send methods drops it.
		handler.post(this::resetToDeviceFragment);
	}

	private void resetToDeviceFragment() {
		// Position 8 is persisted so the next launch starts at the connection entry.
		drawerItem = 8;
		AppPreferences.setControlMode(this, drawerItem);

		showDeviceFragment();
	}

	/**
	 * A missing service is reported as CONNECTING here, while onDrawerItemSelected treats the same
	 * case as DISCONNECTED.
	 */
	public ClientListenerService.ConnectionState getConnectionState() {
		return RemoteApplication.getService() == null ? ClientListenerService.ConnectionState.CONNECTING : RemoteApplication.getService().getConnectionState();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets the window show over the lock screen and dismiss a non-secure keyguard.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, then leaves pairing for the connection screen, then
		// lets the app and D-pad screens consume it, and only then finishes normally.
		if (drawerFragment != null && drawerFragment.getDrawerLayout() != null && drawerFragment.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
			drawerFragment.getDrawerLayout().closeDrawer(GravityCompat.START);
		} else if (currentFragment instanceof PairingFragment) {
			showHomeFragment();
		} else if (currentFragment instanceof ApplicationFragment && ((ApplicationFragment) currentFragment).canGoBack()) {
			((ApplicationFragment) currentFragment).getBackButton().performClick();
		} else if (currentFragment instanceof RemoteControlFragment && ((RemoteControlFragment) currentFragment).handleBackPressed()) {
			// nop
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops speech and releases the engine created in onCreate.
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		// Releases the media-server service bound on connecting to a vstb device.
		if (upnpService != null) {
			// upnpService is non-null only after the DLNA service has been bound and connected.
			upnpService.getRegistry().removeListener(dlnaRegistryListener);
			unbindService(dlnaServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		updateOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	private void updateOptionsMenu() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Restores standard navigation and the stored title whenever the menu is rebuilt.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
	}

	private void bindClientListenerService() {
		if (!serviceBound) {
			// Binding creates the service if needed; onServiceConnected later sets serviceBound
			// again.
			bindService(new Intent(this, ClientListenerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

			serviceBound = true;
		}
	}

	private void unbindClientListenerService() {
		if (serviceBound) {
			// Unbinding does not reach onServiceDisconnected, so the remotes keep their input
			// connection until the next bind replaces it.
			unbindService(serviceConnection);

			serviceBound = false;
		}
	}

	private void requestAudioPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// Request code 9999 is matched in onRequestPermissionsResult.
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
						9999);
			}
		}
	}

	// --- events handling ---
	@Override
	public void onHubSelected(DeviceInfo deviceInfo) {
		// Saves the chosen device, shows the connection screen and starts the client service;
		// binding happens through onResume or reconnect, not here.
		AppPreferences.setConnectionInfo(this, deviceInfo);

		showHomeFragment();
		((RemoteApplication) getApplication()).startClientService();
	}

	@Override
	public void onHubSelectionShown() {
		setActionBarTitle(getString(R.string.action_bar_title_select));
	}

	@Override
	public void onDrawerItemSelected(int position) {
		// Local state that shadows the field; a missing service counts as DISCONNECTED, so
		// connection-gated entries do nothing.
		ClientListenerService.ConnectionState connectionState;
		if (RemoteApplication.getService() != null) {
			connectionState = RemoteApplication.getService().getConnectionState();
		} else {
			connectionState = ClientListenerService.ConnectionState.DISCONNECTED;
		}

		// Positions 0 to 4 need CONNECTED, 5 and 6 need country "fr", 7 and 9 always open, and 8
		// picks between the connection screen and the device list. Tapping 3 while disconnected
		// leaves drawerItem and the screen unchanged.
		switch (position) {
			case 0:
				if (connectionState == ClientListenerService.ConnectionState.CONNECTED) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showDpadFragment();
				}
				break;

			case 1:
				if (connectionState == ClientListenerService.ConnectionState.CONNECTED) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showTouchpadFragment();
				}
				break;
			case 2:
				if (connectionState == ClientListenerService.ConnectionState.CONNECTED) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showAppsFragment();
				}
				break;
			case 3:
				if (connectionState == ClientListenerService.ConnectionState.CONNECTED) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showChannelsFragment();
				}
				break;
			case 4:
				if (connectionState == ClientListenerService.ConnectionState.CONNECTED) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showYoutubeFragment();
				}
				break;
			case 5:
				if ("fr".equalsIgnoreCase(country)) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showRecommendationsFragment();
				}
				break;
			case 6:
				if ("fr".equalsIgnoreCase(country)) {
					drawerItem = position;
					AppPreferences.setControlMode(this, drawerItem);
					showEpgFragment();
				}
				break;
			case 7:
				drawerItem = position;
				AppPreferences.setControlMode(this, drawerItem);
				showDlnaFragment();
				break;
			case 8:
				if (AppPreferences.getConnectionInfo(this) != null) {
					showHomeFragment();
				} else {
					showDeviceFragment();
					// Unlike the other positions, 8 is not persisted here.
					drawerItem = position;
				}
				break;
			case 9:
				drawerItem = position;
				AppPreferences.setControlMode(this, drawerItem);
				showSettingsFragment();
				break;
			default:
				Log.w(TAG, "Unknown drawer item: " + position);
				break;
		}
	}

	@Override
	public void onNoWifi() {
		// Title-only feedback; the screen is left as is.
		setActionBarTitle(getString(R.string.action_bar_title_no_wifi));
	}

	@Override
	public void onPairingCancelled() {
		// Pairing is cancelled on the service before the full disconnect, which also forgets the
		// device.
		if (RemoteApplication.getService() != null) {
			RemoteApplication.getService().cancelPairing();
		}

		disconnect();
	}

	@Override
	public void onSecretEntered(String securityCode) {
		// Hands the code to the service; the D-pad remote is shown if already connected, otherwise
		// the connection screen waits for the state change.
		if (RemoteApplication.getService() != null) {
			RemoteApplication.getService().setPairingSecret(securityCode);

			if (RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
				showDpadFragment();
			} else {
				showHomeFragment();
			}
		} else {
			showHomeFragment();
		}
	}

	/**
	 * Restarts the client service, then binds, which does nothing if a binding is already
	 * recorded.
	 */
	public void reconnect() {
		((RemoteApplication) getApplication()).stopClientService();
		((RemoteApplication) getApplication()).startClientService();

		bindClientListenerService();
	}

	/**
	 * Clears any pending deactivation before sending activation at once.
	 */
	private void sendConnectedMessage() {
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(1);
	}

	private void sendDisconnectedMessageDelayed() {
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stored so later getIntent checks in onConnectionStateChanged see the new action.
		setIntent(intent);

		if ("android.intent.action.VIEW".equals(intent.getAction())) {
			if (!(currentFragment instanceof EpgPagerFragment)) {
				// The guide is selected only if it is not already current, so an open guide is not
				// rebuilt.
				drawerItem = 6;
				drawerFragment.selectItem(drawerItem);
			}
			// Outside France the guide is not opened, so there is none to take the intent.
			if (epgFragment != null) {
				epgFragment.handleIntent(intent);
			}
		} else if (currentFragment instanceof MediaServerFragment) {
			((MediaServerFragment) currentFragment).handleIntent(intent);
		}
	}

	@Override
	public void onInit(int status) {
		// On success the engine is asked whether the default locale is available.
		if (status == TextToSpeech.SUCCESS) {

			Locale locale = Locale.getDefault();
			textToSpeech.isLanguageAvailable(locale);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results are only logged; an empty grantResults, as when the request is cancelled, is
		// logged as denied.
		switch (requestCode) {
			case 9999: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v(TAG, "android.permission.RECORD_AUDIO granted");
				} else {
					Log.w(TAG, "android.permission.RECORD_AUDIO denied");
				}
			}
			break;
			case 9998: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v(TAG, "android.permission.ACCESS_COARSE_LOCATION granted");
				} else {
					Log.w(TAG, "android.permission.ACCESS_COARSE_LOCATION" + "denied");
				}
			}
			break;
			case 9997: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v(TAG, "permissions granted");
				} else {
					Log.v(TAG, "permissions denied");
				}
			}
			break;
		}
	}

	public NavigationDrawerFragment getDrawerFragment() {
		return drawerFragment;
	}

	public void setEpgChannel(EpgChannel epgChannel) {
		this.epgChannel = epgChannel;
	}

	/**
	 * Caches the renderer that findMediaRenderer and later calls return.
	 */
	public void onMediaRendererFound(RemoteService mediaRenderer) {
		this.mediaRenderer = mediaRenderer;

		Log.d(TAG, "MediaRenderer: " + mediaRenderer.getDevice().getDetails().getFriendlyName());

	}

	/**
	 * @return the resolved MediaRenderer service, defined as one that shares its host with the currently connected device.
	 */
	public RemoteService findMediaRenderer() {
		// On the first call this scans remote devices that offer an AVTransport service and keeps
		// the first whose descriptor URL host equals the host of the connected device's URI. It
		// needs the UPnP service to be bound whenever a connected device is known; the result
		// stays null when no device matches.
		if (mediaRenderer == null) {
			DeviceInfo info = RemoteApplication.getConnectedDeviceInfo();
			if (info != null) {
				for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
					RemoteService rendererService = device.findService(new UDAServiceType("AVTransport"));
					if (rendererService != null) {
						if (info.getUri().getHost().equals(((org.jupnp.model.meta.RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost())) {
							onMediaRendererFound(rendererService);
							break;
						}
						// A renderer on another host is skipped and logged, and the scan
						// continues.
						Log.v(TAG, "Skip MediaRenderer " + device.getDetails().getFriendlyName() + " because it is not the connected Android TV (" + info.getUri().getHost() + ")");
					}
				}
			} else {
				Log.w(TAG, "Not connected to an Android TV");
			}
		}

		return mediaRenderer;
	}

	/**
	 * Null until the DLNA service connects and again after it disconnects.
	 */
	public org.jupnp.UpnpService getUpnpService() {
		return upnpService;
	}

	public MediaServerAdapter getDlnaController() {
		return dlnaController;
	}

}
