/*
 * Builds the settings screen as two lists of EpgItem rows rendered by SettingsAdapter: toggles
 * backed by AppPreferences and an informational section with a rate link. onCreateView binds both
 * RecyclerViews and fills them once through setUpRecyclers, so preference changes made elsewhere
 * only show when the view is created again. Each toggle handler writes its preference only while
 * the fragment is attached to an activity. The notifications handler also cancels the notification
 * or starts the notification service, depending on the new value and the connection state.
 */
package fr.allano.remote.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.SettingsAdapter;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.Screen;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.NotificationHelper;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.model.EpgItem;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    private RecyclerView othersRecycler;
    private RecyclerView settingsRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        othersRecycler = view.findViewById(R.id.others_recycler);
        settingsRecycler = view.findViewById(R.id.settings_recycler);

        setUpRecyclers();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setUpRecyclers() {
        othersRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        settingsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        settingsRecycler.setAdapter(new SettingsAdapter(getActivity(), buildMainItems()));
        othersRecycler.setAdapter(new SettingsAdapter(getActivity(), buildOtherItems()));
    }

    private List<EpgItem> buildMainItems() {
        List<EpgItem> items = new ArrayList<>();
        // Each toggle row receives its current stored value and a change handler, while its
        // click-listener slot is null.
        items.add(new EpgItem(getString(R.string.notifications), getString(R.string.display_notifs), true, AppPreferences.isPrintNotif(getActivity()), null, this::onNotificationsToggled));
        items.add(new EpgItem(getString(R.string.vibration), getString(R.string.vibration_text), true, AppPreferences.isVibration(getActivity()), null, this::onVibrationToggled));
        // The B.live row is added only when the preference is already on, so its initial checked
        // state is always true; switching it off removes the row the next time the list is built.
        if (AppPreferences.isVstb(getActivity())) {
            items.add(new EpgItem("B.live", "App B.live pour regarder la TV en direct", true, AppPreferences.isVstb(getActivity()), null, this::onBLiveToggled));
        }
        return items;
    }

    private void onNotificationsToggled(CompoundButton button, boolean value) {
        // Guards against a toggle arriving after detach, since every step below needs the
        // activity.
        if (isAdded() && getActivity() != null) {
            AppPreferences.setPrintNotif(getActivity(), value);
            if (value == false) {
                // Switching off only cancels the notification through NotificationHelper and
                // leaves any running service alone.
                NotificationHelper.cancel(getActivity());
            } else {
                // Start the notification service when connected to a supported box
                DeviceInfo deviceInfo = AppPreferences.getConnectionInfo(getActivity());
                // Nothing beyond the preference changes unless the listener service exists and
                // reports CONNECTED.
                if (RemoteApplication.getService() != null && RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
                    Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(deviceInfo);
                    // Freebox boxes and devices below KitKat get no notification; any other box
                    // starts NotificationService and immediately posts a notification, built with
                    // a null second argument, under NOTIFICATION_ID so NotificationHelper.cancel
                    // can remove it later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && manufacturer != Manufacturer.freebox) {
                        getActivity().startService(new Intent(getActivity(), NotificationService.class));
                        Notification notification = NotificationHelper.buildNotification(getActivity(), null);
                        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.notify(NotificationHelper.NOTIFICATION_ID, notification);
                        }
                    }
                }
            }
        }
    }

    private void onVibrationToggled(CompoundButton button, boolean value) {
        if (isAdded() && getActivity() != null) {
            AppPreferences.setVibration(getActivity(), value);
        }
    }

    private void onBLiveToggled(CompoundButton button, boolean value) {
        if (isAdded() && getActivity() != null) {
            AppPreferences.setVstb(getActivity(), value);
        }
    }

    private List<EpgItem> buildOtherItems() {
        List<EpgItem> items = new ArrayList<>();
        // Only the rate row has a click handler; the contributors and version rows just display
        // text and carry no toggle.
        items.add(new EpgItem(getString(R.string.rate), "", false, false, this::onRateClick, null));
        items.add(new EpgItem(getString(R.string.contributors), "Example Team - AB, CD, EF, GH ;)", false, false, null, null));
        items.add(new EpgItem(getString(R.string.version), "2.0.3", false, false, null, null));
        return items;
    }

    private void onRateClick(View view) {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        // Recorded once either launch succeeds; if the fallback also throws, this line is not
        // reached.
        Analytics.getInstance(getActivity()).sendScreenView(Screen.RATE_APP.name());
    }

}
