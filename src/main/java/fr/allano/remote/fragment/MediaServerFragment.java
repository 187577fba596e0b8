/*
 * Lists the DLNA media servers held by a MediaServerAdapter and opens a server's videos in a
 * DlnaVideosFragment added to R.id.content. The adapter comes from the constructor or, for a
 * fragment made with the no-arg constructor, from the activity in onCreate; the adapter's click
 * listener points here only between onStart and onStop. currentFragment tracks the latest videos
 * fragment: opening a server removes the previous one if it is added, onDestroy removes it, and
 * handleIntent forwards search intents to it. onResume opens the server directly when the list
 * holds exactly one.
 */
package fr.allano.remote.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.DlnaVideoAdapter;
import fr.allano.remote.adapter.MediaServerAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;

import org.jupnp.model.meta.RemoteDevice;

/**
 * Server list, search
 */
public class MediaServerFragment extends Fragment implements TrendingItemListener {

    /**
     * Shared with the activity; it supplies the devices and, for the same position, each device's
     * video adapter.
     */
    private MediaServerAdapter serverAdapter;

    private RecyclerView mediaServerList;

    /**
     * Latest opened videos fragment, or null if no server was opened.
     */
    private DlnaVideosFragment currentFragment;

    public MediaServerFragment() {
    }

    /**
     * serverAdapter is supplied through this constructor. With the no-arg constructor, which the
     * system uses to make the fragment again, onCreate takes the activity's.
     */
    public MediaServerFragment(MediaServerAdapter serverAdapter) {
        this.serverAdapter = serverAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mediaservers, container, false);

        mediaServerList = rootView.findViewById(R.id.mediaservers_recycler);
        mediaServerList.setAdapter(serverAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(false);
        mediaServerList.setLayoutManager(layoutManager);

        // Divider
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mediaServerList.getContext(), layoutManager.getOrientation());
        // Draws this drawable as the divider between server rows.
        itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
        mediaServerList.addItemDecoration(itemDecorator);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Row taps reach onItemClick only while started; onStop clears the listener so the adapter
        // does not call back into a stopped fragment.
        serverAdapter.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        serverAdapter.setListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        // Null when the fragment was made through the no-arg constructor, so the activity's
        // controller is used instead.
        if (serverAdapter == null) {
            serverAdapter = ((RemoteActivity) getActivity()).getDlnaController();
        }
    }

    @Override
    public void onDestroy() {
        if (currentFragment != null) {
            try {
                // commitAllowingStateLoss lets the removal go through even after state is saved;
                // an IllegalStateException is dropped so onDestroy still finishes and clears the
                // reference.
                getFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // ignored
            }
            currentFragment = null;
        }
        super.onDestroy();
    }

    /**
     * Remove options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item added to the menu so far, so no options show while this fragment is
        // displayed.
        menu.clear();
    }

    /**
     * On item clicked
     * @param view clicked view
     * @param position position in list
     */
    @Override
    public void onItemClick(View view, int position) {
        openServer(position);
    }

    @Override
    public void onItemLongClick(View view) {

    }

    private void openServer(int position) {
        // The same position indexes both the video adapter and the device.
        DlnaVideoAdapter videoAdapter = serverAdapter.getVideoAdapter(position);
        RemoteDevice device = serverAdapter.getDevice(position);

        // A previous videos fragment that is still added is removed first, so only one sits in the
        // container.
        if (currentFragment != null && currentFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(currentFragment).commit();
        }

        currentFragment = new DlnaVideosFragment(device, videoAdapter);
        // Added under back stack name dlna_videos, so Back pops the videos list and returns to the
        // servers.
        getFragmentManager().beginTransaction().add(R.id.content, currentFragment).addToBackStack("dlna_videos").commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Directly open server's files only if it's the only server and they are not open yet
        if (serverAdapter.getItemCount() == 1 && (currentFragment == null || !currentFragment.isAdded())) {
            openServer(0);
        }
    }

    public void handleIntent(Intent intent) {
        // With no server opened yet the intent is dropped.
        if (currentFragment != null) {
            currentFragment.handleSearchIntent(intent);
        }
    }
}
