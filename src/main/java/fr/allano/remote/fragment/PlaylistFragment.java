/*
 * Lets the user pick a Google account, then lists that account's YouTube playlists in a horizontal
 * row and the selected playlist's videos in a vertical list below. Loading starts from
 * setUserVisibleHint the first time the tab is shown with a stored account, or from
 * onActivityResult after an account is picked or access is granted. dataLoaded stops later
 * visibility changes from loading again. loadPlaylists selects the first playlist and calls
 * loadItems, and tapping another playlist calls loadItems for that one. Both lists are shared with
 * their adapters and refilled in place, while showViews decides which views appear.
 */
package fr.allano.remote.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.PlaylistAdapter;
import fr.allano.remote.adapter.PlaylistItemAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.view.AvenirNextButton;
import fr.allano.remote.view.AvenirNextTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in account's playlists in a horizontal row and the selected playlist's videos below.
 * Tapping a video plays it on the connected device.
 */
public class PlaylistFragment extends Fragment implements View.OnClickListener {

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    /**
     * These request codes tell onActivityResult whether a result comes from the account chooser or
     * from the authorization screen.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 2000;
    /**
     * The credential asks only for read-only access to the account's YouTube data.
     */
    private static final String[] youtubeScopes = {"https://www.googleapis.com/auth/youtube.readonly"};
    private static final String logTag = "PlaylistFragment";

    /**
     * Both lists are handed to their adapters in setupViews. They are only cleared and refilled,
     * never replaced.
     */
    private List<Playlist> playlists = new ArrayList<>();
    private List<PlaylistItem> items = new ArrayList<>();

    private RecyclerView playlistRecycler;
    private RecyclerView videoRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorView;
    private AvenirNextButton selectAccountButton;
    private View separatorView;

    private YouTube youTube;
    private String apiKey = null;
    private DeviceInfo deviceInfo;
    /**
     * This flag is set once playlists are requested for a stored or newly picked account. It is
     * not cleared when the request fails, so becoming visible again does not start another load.
     */
    private boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_playlist, container, false);
        videoRecycler = view.findViewById(R.id.video_recycler);
        playlistRecycler = view.findViewById(R.id.playlist_recycler);
        progressBar = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);
        separatorView = view.findViewById(R.id.separator);
        selectAccountButton = view.findViewById(R.id.select_account);
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();

        setupViews();
        // The key comes from the same file as the popular-videos screen. It is added to each
        // request alongside the OAuth credential.
        apiKey = HomeFragment.readApiKey();

        return view;
    }

    /**
     * Loads the stored account's playlists the first time the tab is shown; with no stored account
     * only the select-account button shows.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the first visible call with a stored account loads data. Without an account, the
        // select-account button shows each time the tab becomes visible, until an account is
        // picked.
        if (isVisibleToUser && !dataLoaded) {
            if (AppPreferences.getAccountEmail(getActivity()) == null) {
                showViews(selectAccountButton);
            } else {
                initYouTubeClient();
                loadPlaylists();
                dataLoaded = true;
            }
        }
    }

    private void setupViews() {
        selectAccountButton.setOnClickListener(this);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        playlistRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.HORIZONTAL, false));
        videoRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        playlistRecycler.setAdapter(new PlaylistAdapter(getActivity(), playlists, new TrendingItemListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Negative positions are ignored.
                if (position >= 0) {
                    Playlist playlist = playlists.get(position);
                    ((PlaylistAdapter) playlistRecycler.getAdapter()).setSelectedPosition(position);
                    playlistRecycler.getAdapter().notifyDataSetChanged();
                    videoRecycler.scrollToPosition(0);
                    loadItems(playlist);

                    if (deviceInfo != null) {
                        Analytics.getInstance(getActivity()).sendEvent(deviceInfo.getName().toString(),
                                RemoteEvent.WATCH_PLAYLIST.name(), playlist.getSnippet().getTitle());
                    }
                }
            }

            @Override
            public void onItemLongClick(View itemView) {
            }
        }));

        videoRecycler.setAdapter(new PlaylistItemAdapter(getActivity(), items, new TrendingItemListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The video id comes from the item's snippet resourceId, which loadItems includes
                // in its requested fields.
                HomeFragment.playVideo(PlaylistFragment.this, items.get(position).getSnippet().getResourceId().getVideoId(),
                        RemoteEvent.WATCH_VIDEO_PLAYLIST);
            }

            @Override
            public void onItemLongClick(View itemView) {
            }
        }));
    }

    /**
     * Shows the given views and hides the others.
     */
    private void showViews(View... shown) {
        // Each of the six views is visible only if it is passed in. For example,
        // showViews(errorView) hides the other five, and showViews() with no arguments hides all
        // six.
        for (View view : new View[]{progressBar, errorView, separatorView, playlistRecycler, videoRecycler, selectAccountButton}) {
            view.setVisibility(Arrays.asList(shown).contains(view) ? View.VISIBLE : View.GONE);
        }
    }

    private void initYouTubeClient() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                Arrays.asList(youtubeScopes));
        // The email stored in preferences becomes the credential's account, typed as a Google
        // account.
        credential.setSelectedAccount(new Account(AppPreferences.getAccountEmail(getActivity()),
                GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));

        // Unlike the client on the popular-videos screen, this client authorizes its requests with
        // the account credential.
        youTube = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(getActivity().getPackageName())
                .build();
    }

    private void showAccountPicker() {
        // All six views are hidden while the chooser is open.
        showViews();
        // From API 23 the platform AccountManager chooser is used; older versions use the Play
        // services AccountPicker. Both offer only Google accounts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
        } else {
            startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null), REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * The account's own playlists (first page, at most 50); the first one's videos are loaded.
     */
    private void loadPlaylists() {
        showViews(progressBar);
        new AsyncTask<Void, Void, List<Playlist>>() {
            @Override
            protected List<Playlist> doInBackground(Void... voids) {
                try {
                    YouTube.Playlists.List list = youTube.playlists().list("snippet");
                    // setMine limits results to playlists owned by the authorized account.
                    list.setMine(true);
                    list.setFields("items(id,snippet(channelId,thumbnails,title))");
                    list.setMaxResults(50L);
                    list.setKey(apiKey);
                    return list.execute().getItems();
                } catch (UserRecoverableAuthIOException e) {
                    if (isAdded() && getActivity() != null) {
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "Error occured", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Playlist> result) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // A null result means the request failed and shows the error string. An empty list
                // shows the no_subscriptions string.
                if (result == null || result.size() == 0) {
                    errorView.setText(getString(result == null ? R.string.error : R.string.no_subscriptions));
                    showViews(errorView);
                } else {
                    playlists.clear();
                    playlists.addAll(result);
                    // The progress bar stays visible because loadItems for the first playlist
                    // follows immediately.
                    showViews(progressBar, playlistRecycler, separatorView);
                    ((PlaylistAdapter) playlistRecycler.getAdapter()).setSelectedPosition(0);
                    playlistRecycler.getAdapter().notifyDataSetChanged();
                    loadItems(playlists.get(0));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The playlist's videos in the playlist's order, at most 50.
     */
    private void loadItems(Playlist playlist) {
        // Only the video area is reset, so the playlist row and separator stay visible while items
        // load.
        progressBar.setVisibility(View.VISIBLE);
        videoRecycler.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        new AsyncTask<Void, Void, List<PlaylistItem>>() {
            @Override
            protected List<PlaylistItem> doInBackground(Void... voids) {
                try {
                    YouTube.PlaylistItems.List list = youTube.playlistItems().list("snippet");
                    // Each call starts its own request for the playlist passed in, one page of at
                    // most 50 items.
                    list.setPlaylistId(playlist.getId());
                    list.setFields("items(snippet(channelId,channelTitle,publishedAt,resourceId,thumbnails,title))");
                    list.setMaxResults(50L);
                    list.setKey(apiKey);
                    return list.execute().getItems();
                } catch (IOException e) {
                    Log.e(logTag, "Error occured", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<PlaylistItem> result) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // Views are toggled one by one instead of through showViews, so the playlist row
                // and separator stay as they are.
                progressBar.setVisibility(View.GONE);
                if (result == null || result.size() == 0) {
                    // As with playlists, null means the request failed and shows the error string,
                    // while an empty playlist shows the no_subscriptions string.
                    errorView.setText(getString(result == null ? R.string.error : R.string.no_subscriptions));
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    items.clear();
                    items.addAll(result);
                    videoRecycler.setVisibility(View.VISIBLE);
                    videoRecycler.getAdapter().notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked account is stored before the client is built, because initYouTubeClient reads
        // the email from preferences.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK) {
            AppPreferences.setAccountEmail(getActivity(), data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            initYouTubeClient();
            loadPlaylists();
            dataLoaded = true;
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
            // After access is granted the client already holds the account, so only the playlists
            // are requested again.
            loadPlaylists();
        } else {
            // A cancelled or otherwise failed result from either screen brings back the
            // select-account button.
            showViews(selectAccountButton);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == selectAccountButton) {
            showAccountPicker();
        }
    }
}
