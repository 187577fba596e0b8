/*
 * Shows a list of recommended TV channels for the connected box and opens a details screen when
 * one is tapped. onCreateView binds the views and gives the adapter the channels list, then every
 * onResume or refresh-menu tap calls loadEpg, which asks BboxEpgClient for TODAY and NOW
 * recommendations. The callback maps the returned labels to stored EpgChannel rows through the
 * database DAO and posts view changes to the UI thread, switching between progress, list, empty
 * and error states. Taps read from the same channels list, so its positions must match what the
 * adapter shows.
 */
package fr.allano.remote.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.bboxapi.BboxEpgClient;
import fr.allano.bboxapi.callback.RecommendationCallback;
import fr.allano.bboxapi.model.Epg;
import fr.allano.bboxapi.model.RecommendationType;
import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.EpgChannelAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecommendationFragment extends Fragment implements TrendingItemListener {

    private static final String TAG = "RecommendationFragment";
    private RecyclerView recommendationRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorView;
    private LinearLayout maskLayout;
    private EpgDetailsFragment detailsFragment;
    /**
     * Refilled in place by showChannels and indexed by onItemClick, so the field keeps referring
     * to the instance handed to the adapter in setUpList.
     */
    private List<EpgChannel> channels = new ArrayList<>();
    /**
     * Read once in onCreateView; loadEpg uses it both to detect the brand and, for arcadyan, to
     * derive the request identifier.
     */
    private DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the refresh action would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        if (detailsFragment != null) {
            try {
                // commitAllowingStateLoss lets the removal go through even after the host has
                // saved its state; the reference is cleared either way so a stale fragment is
                // never reused.
                getFragmentManager().beginTransaction().remove(detailsFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // The removal is skipped when the transaction is refused
            }
            detailsFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items contributed by other fragments, leaving only this screen's
        // menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_recommendation_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_refresh:
                loadEpg();
                return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommendation, container, false);

        maskLayout = view.findViewById(R.id.mask_layout);
        recommendationRecycler = view.findViewById(R.id.recomendation_recycler);
        progressBar = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);

        // Get the connected device
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();

        setUpList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the details screen also refreshes the
        // recommendations.
        loadEpg();
    }

    private void setUpList() {
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        llm.setReverseLayout(false);
        recommendationRecycler.setLayoutManager(llm);
        recommendationRecycler.setAdapter(new EpgChannelAdapter(getActivity(), channels, this));
    }

    public void loadEpg() {
        // Only the progress bar stays visible while the request runs; each callback path below
        // hides it again.
        maskLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recommendationRecycler.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        // Get detected manufacturer
        Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(deviceInfo);

        // Get hashed Mac address
        String mac = "usertest";
        // The identifier defaults to the literal "usertest"; only an arcadyan box that has a URI
        // gets the SHA-256 hex of the upper-cased value getMacAddress returns for the URI host.
        if (manufacturer == Manufacturer.arcadyan && deviceInfo.getUri() != null) {
            mac = RemoteUtils.sha256Hex(RemoteUtils.getMacAddress(deviceInfo.getUri().getHost()).toUpperCase());
        }

        RecommendationType[] types = new RecommendationType[]{
                RecommendationType.TODAY,
                RecommendationType.NOW
        };

        // Asks for up to 100 entries across both recommendation types, using the app id and secret
        // from resources; the result arrives in the callback below.
        BboxEpgClient.getInstance(getString(R.string.app_id), getString(R.string.app_secret)).fetchRecommendations(mac, types, 100, new RecommendationCallback() {
            @Override
            public void onSuccess(List<Epg> epgList) {
                final Activity activity = getActivity();
                // Drops the result when the fragment is detached or not visible, so no views are
                // touched after the user has left the screen.
                if (activity == null || !isVisible()) {
                    return;
                }

                // If there is no recommendation, show the empty state
                if (epgList.isEmpty()) {
                    activity.runOnUiThread(this::showEmptyState);
                } else {
                    // Get labels to use as dao parameters
                    String[] labels = new String[epgList.size()];
                    // Collects the label of every returned Epg, duplicates included, as the keys
                    // for the channel lookup.
                    for (int i = 0; i < epgList.size(); i++) {
                        labels[i] = epgList.get(i).getLabel();
                    }

                    String manufacturerLabel = manufacturer.name();
                    // Any detected brand other than arcadyan or freebox queries the arcadyan
                    // channel set, so only freebox boxes look up their own label.
                    if (manufacturer != Manufacturer.arcadyan && manufacturer != Manufacturer.freebox)
                        manufacturerLabel = Manufacturer.arcadyan.name();

                    // Fetch recommended channels from BDD
                    List<EpgChannel> channels = RemoteDatabase.getInstance(activity).epgChannelDao().findByLabels(manufacturerLabel, labels);
                    // The DAO query runs on whatever thread delivers the callback; only the view
                    // update is posted to the UI thread.
                    activity.runOnUiThread(() -> showChannels(channels));
                }
            }

            private void showChannels(List<EpgChannel> channels) {
                // Show channels on view
                RecommendationFragment.this.channels.clear();
                RecommendationFragment.this.channels.addAll(channels);
                // Sorts by EpgChannel's natural ordering, so the displayed order does not follow
                // the order of the recommendations.
                Collections.sort(RecommendationFragment.this.channels);
                // The adapter is told to redraw because the list it displays was changed in place
                // rather than replaced.
                recommendationRecycler.getAdapter().notifyDataSetChanged();
                recommendationRecycler.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                maskLayout.setVisibility(View.GONE);
            }

            private void showEmptyState() {
                errorView.setText(R.string.no_reco);
                recommendationRecycler.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                maskLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(TAG, "onFailure: " + exception);
                // Unlike onSuccess, this checks only that an activity is attached, not that the
                // fragment is visible.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::showErrorState);
                }
            }

            // errorView keeps its current text here, which is the layout's text or the
            // no-recommendation message if showEmptyState set it earlier.
            private void showErrorState() {
                recommendationRecycler.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                maskLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the channels list, so it must be in range of the last list shown.
        EpgChannel epgChannel = channels.get(position);
        if (detailsFragment != null) {
            // Removing the previous details screen first keeps at most one of them attached and
            // tracked.
            getFragmentManager().beginTransaction().remove(detailsFragment).commit();
        }
        detailsFragment = new EpgDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("epg", epgChannel);
        detailsFragment.setArguments(bundle);
        // Added over R.id.content under the back-stack name epg_details so Back pops it;
        // commitAllowingStateLoss avoids a failure when the tap lands after state is saved.
        getFragmentManager().beginTransaction().add(R.id.content, detailsFragment).addToBackStack("epg_details").commitAllowingStateLoss();
    }

    @Override
    public void onItemLongClick(View view) {
    }

}
