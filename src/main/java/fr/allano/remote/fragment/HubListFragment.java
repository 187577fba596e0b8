/*
 * Lists Android TV devices found on the local network and hands the chosen one to the host
 * activity through HubSelectionListener. Each onResume registers a receiver for Wi-Fi,
 * connectivity and Bluetooth broadcasts and starts a search. startDiscovery empties the list and,
 * on a pool thread, restarts the Discoverer, which reports devices to HubDiscoveryListener; that
 * listener fills the list shared with the adapter, keeps it sorted by name and re-checks
 * connectivity. Timers on a main-thread handler check Wi-Fi after 250 ms and end the search after
 * 5 s, then show a no-Wi-Fi or no-device message. The Discoverer exists only between onStart and
 * onStop.
 */
package fr.allano.remote.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.tv.support.remote.core.NetworkHelper;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;

import fr.allano.remote.R;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextBoldTextView;
import fr.allano.remote.view.AvenirNextButton;
import fr.allano.remote.view.AvenirNextItalicTextView;
import fr.allano.remote.view.AvenirNextTextView;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

public class HubListFragment extends Fragment {

    private static final String TAG = "HubListFragment";

    private ListView hubList;
    /**
     * Backs the adapter directly, because an ArrayAdapter built on a list uses that same list.
     * adapter.add, adapter.clear and devices.remove therefore all change the same entries.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private ArrayAdapter<DeviceInfo> adapter;

    private final HubDiscoveryListener discoveryListener = new HubDiscoveryListener();
    private Discoverer discoverer;
    /**
     * Set after a successful start and cleared by onDiscoveryStopped, onStartDiscoveryFailed or
     * onPause. startDiscovery does nothing while it is true, which keeps searches from
     * overlapping.
     */
    private boolean discovering = false;
    private View noWifiOverlay;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar wifiProgress;
    private ImageView noWifiIcon;
    private WifiManager wifiManager;
    private Switch wifiSwitch;
    private AvenirNextButton noWifiButton;
    private View noDevicesOverlay;
    /**
     * Bound to the main looper, so the Wi-Fi check, the timeout and the delayed start all run on
     * the UI thread. It is also passed to the Discoverer when a search starts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable startDiscoveryTask = () -> startDiscovery();
    private AvenirNextTextView noWifiHint, noDevicesHint;
    private HubSelectionListener listener;

    private Runnable wifiCheckTask = () -> checkConnectivity();
    /**
     * Runs 5000 ms after a search starts and stops that search. If Wi-Fi is on but not joined to a
     * network, it shows that error with the settings button. If Wi-Fi is joined and nothing was
     * found, it shows a no-TV message naming the network. When Wi-Fi is joined and devices are
     * listed, the screen is left unchanged.
     */
    private Runnable discoveryTimeoutTask = new Runnable() {
        @Override
        public void run() {

            // The fragment may have been detached before the timer fired, and getResources needs
            // it attached.
            if (isAdded()) {

                if (discoverer != null) {
                    try {
                        discoverer.stopDiscovery();
                    } catch (Exception e) {
                        Log.w(TAG, "stop discovery failure", e);
                        Crashlytics.logException(e);
                    }
                }

                if (adapter != null) {

                    if (!NetworkHelper.isConnectedToWifi(getActivity()) && wifiManager.isWifiEnabled()) {
                        showError(getActivity(), getResources().getString(R.string.content_desc_wifi_not_connected), true);
                    } else if (NetworkHelper.isConnectedToWifi(getActivity()) && adapter.getCount() == 0) {
                        // The network's name comes wrapped in quotes, which are stripped.
                        String wifiName = getResources().getString(R.string.no_tv_found, stripQuotes(wifiManager.getConnectionInfo().getSSID()));
                        showError(getActivity(), wifiName, false);
                    }
                }
            }
        }
    };

    /**
     * Removes one pair of enclosing double quotes, so "Home" in quotes becomes Home. A single
     * quote character (length 1), or a name quoted on one side only, is returned unchanged, and
     * null stays null.
     */
    private static String stripQuotes(String str) {
        if (str == null) return null;
        final int length = str.length();
        if (length > 1 && str.charAt(0) == '"' && str.charAt(length - 1) == '"')
            return str.substring(1, length - 1);
        return str;
    }

    /**
     * Reset in onResume. The Wi-Fi receiver compares against it to skip broadcasts that arrive
     * straight after registration.
     */
    private long resumeTime = System.currentTimeMillis();

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast 150 ms after resume is dropped, while one at 300 ms runs
            // checkConnectivity. onResume has already shown the list, so the early ones add
            // nothing.
            if ((System.currentTimeMillis() - resumeTime) > 200) {
                checkConnectivity();
            }
        }
    };

    /**
     * The host activity must implement this, since onCreate casts getActivity() to it.
     * onHubSelectionShown is called whenever the list is emptied or changes, and onNoWifi when
     * Wi-Fi is found switched off.
     */
    public interface HubSelectionListener {
        void onHubSelected(DeviceInfo deviceInfo);

        void onNoWifi();

        void onHubSelectionShown();
    }

    /**
     * Orders devices by name with the default locale's Collator, which sorts in a locale-aware
     * order rather than by raw character codes.
     */
    private final Comparator<DeviceInfo> deviceComparator = new Comparator<DeviceInfo>() {
        Collator collator = Collator.getInstance();

        @Override
        public int compare(DeviceInfo o1, DeviceInfo o2) {
            return compareDevices(o1, o2);
        }

        public int compareDevices(DeviceInfo o1, DeviceInfo o2) {
            return collator.compare(o1.getName(), o2.getName());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Throws ClassCastException here if the host does not implement HubSelectionListener.
        listener = (HubSelectionListener) getActivity();
        wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The row layout is given as -1 because getView inflates item_hub itself and never uses
        // the adapter's resource.
        adapter = new ArrayAdapter<DeviceInfo>(getActivity(), -1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = convertView;

                // Recycled rows are reused; only a fresh row is inflated.
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(parent.getContext());
                    v = vi.inflate(R.layout.item_hub, parent, false);
                }

                final DeviceInfo deviceInfo = getItem(position);

                if (deviceInfo != null) {
                    // onDeviceFound admits only entries with a non-empty host, so every listed
                    // item has one to show.
                    final String hostname = deviceInfo.getUri().getHost();
                    final String hubName = deviceInfo.getName().toString();

                    AvenirNextBoldTextView listItemHub = v.findViewById(R.id.list_item_hub);
                    AvenirNextItalicTextView host = v.findViewById(R.id.host);
                    ImageView device = v.findViewById(R.id.device);
                    View separator=v.findViewById(R.id.separator);

                    listItemHub.setText(hubName);
                    host.setText(hostname);

                    // Uses the same brand-to-picture mapping as the connection screen, with a
                    // generic TV icon as the fallback.
                    Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(deviceInfo);
                    if (manufacturer == Manufacturer.arcadyan) {
                        device.setImageResource(R.drawable.miami);
                    } else if (manufacturer == Manufacturer.nvidia) {
                        device.setImageResource(R.drawable.nvidia_shield);
                    } else if (manufacturer == Manufacturer.freebox) {
                        device.setImageResource(R.drawable.mini4k);
                    } else if (manufacturer == Manufacturer.asus) {
                        device.setImageResource(R.drawable.nexus);
                    } else {
                        device.setImageResource(R.drawable.ic_tv);
                    }

                    // The last row hides its separator: with three devices, rows 0 and 1 show one
                    // and row 2 hides it. Because rows are recycled, the visible case has to be
                    // set explicitly as well.
                    if(position==getCount()-1){
                        separator.setVisibility(View.GONE);
                    }else{
                        separator.setVisibility(View.VISIBLE);
                    }

                }

                return v;
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_device_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The refresh action goes through startDiscovery, so it is ignored while a search is still
        // marked running.
        if (menuItem.getItemId() == R.id.menu_action_refresh) {
            startDiscovery();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hub_list, container, false);

        hubList = view.findViewById(R.id.hubs);
        hubList.setAdapter(adapter);
        hubList.setOnItemClickListener((parent, itemView, position, id) -> onHubItemClick(parent, itemView, position, id));

        noWifiOverlay = view.findViewById(R.id.no_wifi_error_overlay);
        noDevicesOverlay = view.findViewById(R.id.no_devices_error_overlay);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        wifiProgress = view.findViewById(R.id.progress_wifi);
        noWifiIcon = view.findViewById(R.id.no_wifi_error_icon);
        wifiSwitch = view.findViewById(R.id.switch_wifi);
        noWifiButton = view.findViewById(R.id.no_wifi_error_button);

        wifiProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        wifiSwitch.setOnCheckedChangeListener((v, isChecked) -> onWifiSwitchChanged(v, isChecked));

        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        noWifiButton = view.findViewById(R.id.no_wifi_error_button);
        noWifiButton.setOnClickListener(v -> onWifiSettingsClick(v));

        noWifiHint = view.findViewById(R.id.no_wifi_error_hint);
        noDevicesHint = view.findViewById(R.id.no_devices_error_hint);

        return view;
    }

    private void onHubItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        DeviceInfo device = adapter.getItem(position);
        listener.onHubSelected(device);
    }

    /**
     * Checking the switch turns Wi-Fi on if it is off, locks pull-to-refresh behind a running
     * spinner, and starts a search 8500 ms later to give Wi-Fi time to join a network. Unchecking
     * it turns Wi-Fi off and swaps the spinner for the no-Wi-Fi icon.
     */
    private void onWifiSwitchChanged(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                swipeRefresh.setRefreshing(true);
                swipeRefresh.setEnabled(false);
                handler.postDelayed(startDiscoveryTask, 8500);
            }
            wifiProgress.setVisibility(View.VISIBLE);
            noWifiIcon.setVisibility(View.INVISIBLE);
        } else {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            wifiProgress.setVisibility(View.INVISIBLE);
            noWifiIcon.setVisibility(View.VISIBLE);
        }
    }

    private void onRefresh() {
        startDiscovery();
    }

    private void onWifiSettingsClick(View view) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void onDestroyView() {
        // Releases the refresh lock the Wi-Fi switch may have set, and drops a pending timeout so
        // it cannot run against this layout once it is gone.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);

        handler.removeCallbacks(discoveryTimeoutTask);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh Discoverer is made on each start. onStop destroys it and sets it to null, so
        // startDiscovery does nothing between onStop and the next onStart.
        discoverer = new Discoverer(getActivity());
    }

    @Override
    public void onStop() {
        discoverer.destroy();
        discoverer = null;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeTime = System.currentTimeMillis();

        // Any Wi-Fi supplicant, connectivity or Bluetooth state change triggers a connectivity
        // re-check.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(wifiReceiver, filter);

        // The list is shown first, and the search's timers then decide whether an error screen
        // replaces it.
        showDeviceList();
        startDiscovery();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(wifiReceiver);

        // A search delayed by the Wi-Fi switch is cancelled in any case; onResume searches again.
        // The other timers are only cancelled when a search was marked running.
        handler.removeCallbacks(startDiscoveryTask);
        if (discovering) {
            if (discoverer != null) {
                try {
                    discoverer.stopDiscovery();
                } catch (Exception e) {
                    Log.e(TAG, "Bluetooth discovery stop failure", e);
                }
            }
            handler.removeCallbacks(wifiCheckTask);
            handler.removeCallbacks(discoveryTimeoutTask);
            discovering = false;
        }
        super.onPause();
    }

    /**
     * Runs only with a live Discoverer and no search marked running. On the UI thread it cancels a
     * pending timeout, empties the list and notifies the host. The Discoverer's stop-and-start
     * then runs on the shared AsyncTask pool. Only when startDiscovery returns without throwing is
     * discovering set and the 250 ms Wi-Fi check and 5000 ms timeout posted. A throw is logged and
     * leaves discovering false, so a later refresh can try again.
     */
    public void startDiscovery() {

        if (discoverer != null && !discovering) {

            handler.removeCallbacks(discoveryTimeoutTask);
            devices.clear();
            adapter.notifyDataSetChanged();
            listener.onHubSelectionShown();

            AsyncTask<Void, Void, Void> discoverTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    if (discoveryListener != null) {
                        try {
                            // Stopping first replaces any search still running on this Discoverer
                            // before the new one begins.
                            discoverer.stopDiscovery();
                            discoverer.startDiscovery(discoveryListener, handler);
                            discovering = true;

                            handler.postDelayed(wifiCheckTask, 250);
                            handler.postDelayed(discoveryTimeoutTask, 5000);
                        } catch (Exception e) {
                            Log.e(TAG, "Start discovery failure", e);
                        }
                    }

                    return null;
                }
            };
            discoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties. Any failure,
     * including a missing class or method, is logged and returns defaultValue.
     */
    private static boolean getSystemPropertyBoolean(String key, boolean defaultValue) {
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getBooleanMethod = systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
            return (boolean) getBooleanMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getting boolean for  " + key, e);
            return defaultValue;
        }
    }

    /**
     * Returns early once the fragment is detached. When joined to Wi-Fi, it shows the list. When
     * not joined, it shows the Wi-Fi-off screen and tells the host only if Wi-Fi is disabled and
     * ro.kernel.qemu does not mark an emulator. With Wi-Fi on but not yet joined, it keeps the
     * list and leaves any message to the timeout.
     */
    private void checkConnectivity() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        boolean connectedToWifi = NetworkHelper.isConnectedToWifi(activity);
        if (connectedToWifi) {
            showDeviceList();
        } else {
            boolean isEmulator = getSystemPropertyBoolean("ro.kernel.qemu", false);
            if (!wifiManager.isWifiEnabled() && !isEmulator) {
                showWifiDisabled(activity);
                listener.onNoWifi();
            } else {
                showDeviceList();
            }
        }
    }

    /**
     * Stops the search, empties the list and swaps to the no-Wi-Fi overlay. Unchecking the switch
     * fires onWifiSwitchChanged, but Wi-Fi is already off here, so that call only updates the
     * icons.
     */
    private void showWifiDisabled(Context context) {
        if (context != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);

            if (discoverer != null) {
                try {
                    discoverer.stopDiscovery();
                } catch (Exception e) {
                    Log.e(TAG, "Bluetooth discovery stop failure", e);
                }
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }

            swipeRefresh.setVisibility(View.GONE);
            noDevicesOverlay.setVisibility(View.GONE);
            noWifiOverlay.setVisibility(View.VISIBLE);
            wifiSwitch.setChecked(false);

            String wifiOffOrBt = getResources().getString(R.string.searching_for_devices_bluetooth_off_hint);

            noWifiHint.setText(wifiOffOrBt);
        }
    }

    /**
     * A null context shows nothing. The device list stays visible only when the text equals the
     * unformatted no_tv_found string; any other text hides it behind the overlay. isWifi decides
     * whether the Wi-Fi settings button is offered.
     */
    private void showError(Context context, String error, boolean isWifi) {
        if (context != null) {
            if (error.equals(getString(R.string.no_tv_found))) {
                swipeRefresh.setVisibility(View.VISIBLE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
            }
            noWifiOverlay.setVisibility(View.GONE);
            noDevicesOverlay.setVisibility(View.VISIBLE);
            noDevicesHint.setText(error);
            if (isWifi) {
                noWifiButton.setVisibility(View.VISIBLE);
            } else {
                noWifiButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Hides both error overlays so only the list shows, without touching its contents.
     */
    private void showDeviceList() {
        swipeRefresh.setVisibility(View.VISIBLE);
        noDevicesOverlay.setVisibility(View.GONE);
        noWifiOverlay.setVisibility(View.GONE);
    }

    private class HubDiscoveryListener extends Discoverer.DiscoveryListener {

        @Override
        public void onDiscoveryStarted() {
            // The refresh indicator is changed through a post on the view, so it runs on the UI
            // thread.
            swipeRefresh.post(() -> showRefreshing());
        }

        private void showRefreshing() {
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public void onDiscoveryStopped() {
            // Clearing the flag lets the next refresh or resume start a new search.
            discovering = false;
            swipeRefresh.post(() -> hideRefreshing());
        }

        private void hideRefreshing() {
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {

            boolean validConnectionInfo = true;

            // An entry is accepted only with a host and the "tcp" scheme: the list shows the host
            // and a connect needs it.
            if ((null == deviceInfo) || (null == deviceInfo.getUri()) || (null == deviceInfo.getUri().getHost()) || (deviceInfo.getUri().getHost().isEmpty())) {
                validConnectionInfo = false;
            } else {
                validConnectionInfo = "tcp".equals(deviceInfo.getUri().getScheme());
            }


            // Duplicates are skipped through DeviceInfo equality. The list is re-sorted after each
            // add, and checkConnectivity hides any error overlay once Wi-Fi is joined.
            if (!devices.contains(deviceInfo) && validConnectionInfo) {
                adapter.add(deviceInfo);
                adapter.sort(deviceComparator);
                adapter.notifyDataSetChanged();
                checkConnectivity();
                listener.onHubSelectionShown();
            }
        }

        @Override
        public void onDeviceLost(DeviceInfo deviceInfo) {

            // A device that was never listed makes remove return false, and then nothing is
            // redrawn.
            if (devices.remove(deviceInfo)) {
                adapter.notifyDataSetChanged();
                checkConnectivity();
                listener.onHubSelectionShown();
            }
        }

        @Override
        public void onStartDiscoveryFailed(int errorCode) {
            // The error code is ignored. Clearing the flag lets the user retry with a refresh.
            discovering = false;
        }
    }

}
