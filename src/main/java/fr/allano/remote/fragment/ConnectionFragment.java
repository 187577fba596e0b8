/*
 * Shows the state of the connection to the saved device: its name, a brand icon, and either a
 * progress spinner or a disconnect button. The hosting RemoteActivity pushes each ConnectionState
 * through setConnectionState, and onResume pulls the current one; the paused flag drops updates
 * that arrive while the fragment is not resumed. While the state is connecting or disconnected, a
 * five-second timer is armed on a main-thread handler. If no CONNECTED state cancels it first, the
 * fragment disconnects and clears the saved connection info.
 */
package fr.allano.remote.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.view.AvenirNextButton;
import fr.allano.remote.view.AvenirNextTextView;

public class ConnectionFragment extends Fragment {

    private final static String TAG = "ConnectionFragment";

    private Handler handler;

    private AvenirNextTextView hostNameView;
    private ImageView connectedIcon;
    private ProgressBar connectingProgress;
    private AvenirNextButton connectButton;
    /**
     * Set only in onAttach, when the host is a RemoteActivity. The click handler, onResume and the
     * timeout all call it directly.
     */
    private RemoteActivity activity;
    /**
     * Starts true, so updates before the first onResume are ignored. onResume clears it and then
     * reads the current state itself, so the screen still ends up current.
     */
    private boolean paused = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RemoteActivity) {
            activity = (RemoteActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        hostNameView = view.findViewById(R.id.connection_host_name);
        connectedIcon = view.findViewById(R.id.connected_icon);
        connectingProgress = view.findViewById(R.id.connecting_progress);
        connectButton = view.findViewById(R.id.connection_button);

        connectButton.setOnClickListener(v -> onButtonClick(v));

        // Multiplies the spinner's drawable by grey so it matches the rest of the screen.
        connectingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        // Timers posted here run on the UI thread. onDestroyView removes every pending one.
        handler = new Handler(getActivity().getMainLooper());

        return view;
    }


    /**
     * The button is visible only in the CONNECTED layout, where its label is the disconnect
     * action.
     */
    private void onButtonClick(View view) {
        activity.disconnect();
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        setConnectionState(activity.getConnectionState());
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    public void setConnectionState(ClientListenerService.ConnectionState state) {
        if (paused) {
            return;
        }

        // The name shown comes from the saved preferences, not from the state passed in. When
        // nothing is saved, the previous text is left as it was.
        DeviceInfo connectedHub = AppPreferences.getConnectionInfo(getActivity());
        if (connectedHub != null) {
            hostNameView.setText(connectedHub.getName());
        }

        // Picks a brand picture for the four recognised manufacturers; any other result falls back
        // to the generic connection drawable.
        Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(connectedHub);
        if (manufacturer == Manufacturer.arcadyan) {
            connectedIcon.setImageResource(R.drawable.miami);
        } else if (manufacturer == Manufacturer.nvidia) {
            connectedIcon.setImageResource(R.drawable.nvidia_shield);
        } else if (manufacturer == Manufacturer.freebox) {
            connectedIcon.setImageResource(R.drawable.mini4k);
        } else if (manufacturer == Manufacturer.asus) {
            connectedIcon.setImageResource(R.drawable.nexus);
        } else {
            connectedIcon.setImageResource(R.drawable.ic_bg_mng_connection);
        }

        switch (state) {
            case CONNECTED:
                connectedIcon.setVisibility(View.VISIBLE);
                connectingProgress.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setText(getString(R.string.connection_manager_action_disconnect));
                // A timeout armed while connecting must not drop the connection now up.
                handler.removeCallbacksAndMessages(null);
                break;
            case CONNECTING:
            case DISCONNECTED:
                connectedIcon.setVisibility(View.GONE);
                connectingProgress.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.GONE);
                connectButton.setText(getString(R.string.connection_manager_action_cancel));
                // Removing any earlier timer first means repeated CONNECTING or DISCONNECTED
                // updates restart one 5000 ms window instead of stacking several timeouts.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                handler.postDelayed(() -> onConnectionTimeout(), 5000);
                break;

            default:
                break;
        }
    }

    /**
     * Runs 5000 ms after the last CONNECTING or DISCONNECTED update, unless a CONNECTED update
     * came in between. It disconnects through the activity and sets the saved connection info to
     * null.
     */
    private void onConnectionTimeout() {
        activity.disconnect();
        AppPreferences.setConnectionInfo(getActivity(), null);
    }
}
