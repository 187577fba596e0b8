/*
 * Fetches the most popular YouTube videos for the device's region and lists them; a tap plays the
 * chosen video on the connected device. onCreateView wires the views, builds a YouTube client
 * without a credential, reads the API key from a class-path properties file and starts loadVideos.
 * loadVideos runs the Data API request on a background thread and hands the list to the main
 * thread. PlaylistFragment reuses the static readApiKey and playVideo, so both screens share the
 * key file and the play path. Playing needs the remote service in the CONNECTED state; otherwise a
 * toast shows the error string.
 */
package fr.allano.remote.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.VideoAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.view.AvenirNextTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The most popular videos of the device's region; tapping one plays it on the connected device.
 */
public class HomeFragment extends Fragment implements TrendingItemListener {

    private static final String TAG = "HomeFragment";

    /**
     * This list is shared with VideoAdapter. It is cleared and refilled, so the adapter's
     * reference stays valid.
     */
    private List<Video> videos = new ArrayList<>();
    private RecyclerView videosRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorText;

    private YouTube youTubeClient;
    /**
     * The key is set in onCreateView before loadVideos starts, so the background request reads the
     * loaded key.
     */
    private String apiKey = null;
    /**
     * onCreateView replaces this with the device's country code before any request is made.
     */
    private String regionCode = "fr";

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_home, container, false);
        videosRecycler = rootView.findViewById(R.id.videos_recycler);
        progressBar = rootView.findViewById(R.id.progress);
        errorText = rootView.findViewById(R.id.error);

        regionCode = RemoteUtils.getCountryCode(getActivity());
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);
        // No credential or request initializer is passed, so requests carry only the API key. The
        // system property youtube.rootUrl overrides the root URL; without it the library default
        // is used.
        youTubeClient = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(getActivity().getPackageName()).build();
        videosRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        videosRecycler.setAdapter(new VideoAdapter(getActivity(), videos, this));

        apiKey = readApiKey();
        loadVideos();
        return rootView;
    }

    /**
     * The key of youtube.properties on the class path, or null.
     */
    static String readApiKey() {
        try {
            Properties properties = new Properties();
            properties.load(HomeFragment.class.getClassLoader().getResourceAsStream("youtube.properties"));
            // A missing youtube.apikey entry also yields null. On an IOException while reading,
            // the error is logged and the method falls through to return null.
            return properties.getProperty("youtube.apikey");
        } catch (IOException e) {
            Log.e(TAG, "IOException ==> " + e.getMessage());
        }
        return null;
    }

    /**
     * The region's chart of most popular videos, in every category, at most 50.
     */
    private void loadVideos() {
        // The progress bar replaces both the list and the error text while the request runs.
        progressBar.setVisibility(View.VISIBLE);
        videosRecycler.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        new AsyncTask<Void, Void, List<Video>>() {
            @Override
            protected List<Video> doInBackground(Void... params) {
                try {
                    // The part string requests snippet, statistics and contentDetails. setFields
                    // then narrows the response to the listed subfields, including five thumbnail
                    // sizes.
                    YouTube.Videos.List videoList = youTubeClient.videos().list("snippet,statistics,contentDetails");
                    videoList.setChart("mostPopular");
                    videoList.setFields("items(contentDetails,id,statistics,snippet(channelId,channelTitle,defaultLanguage,description,publishedAt,thumbnails(default/url,high/url,maxres/url,medium/url,standard/url),title))");
                    videoList.setKey(apiKey);
                    videoList.setRegionCode(regionCode);
                    // One page of at most 50 videos is requested, and no further pages are
                    // fetched.
                    videoList.setMaxResults(50L);
                    return videoList.execute().getItems();
                } catch (IOException e) {
                    Log.e(TAG, "Error occured", e);
                }
                // A failed request returns null, which onPostExecute shows as the error text.
                return null;
            }

            @Override
            protected void onPostExecute(List<Video> result) {
                // The result can arrive after the fragment has left its activity. In that case its
                // views and resources are not touched.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // A null result and an empty result both show the error. The progress bar becomes
                // INVISIBLE, so it keeps its space in the layout.
                if (result != null && result.size() != 0) {
                    videos.clear();
                    videos.addAll(result);
                    videosRecycler.getAdapter().notifyDataSetChanged();
                    videosRecycler.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    errorText.setText(getString(R.string.error));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(View view, int position) {
        playVideo(this, videos.get(position).getId(), RemoteEvent.WATCH_VIDEO_POPULAR);
    }

    /**
     * Plays a video on the connected device: BACK down and up, then the watch intent. Not
     * connected: the error toast.
     */
    static void playVideo(Fragment fragment, String videoId, RemoteEvent event) {
        // The service must exist and report CONNECTED at the moment of this check; otherwise only
        // the toast is shown.
        if (RemoteApplication.getService() != null && RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
            ImeInputConnection service = RemoteApplication.getService();

            String videoUrl = "http://www.youtube.com/watch?v=" + videoId;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoUrl));
            intent.putExtra("force_fullscreen", true);
            intent.putExtra("finish_on_ended", true);

            // BACK is sent as a down event and then an up event, both before the watch intent is
            // sent over the same service.
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
            service.sendPrivateIntent(intent);

            DeviceInfo deviceInfo = RemoteApplication.getConnectedDeviceInfo();
            // The analytics event is skipped when no device info is present.
            if (deviceInfo != null) {
                Analytics.getInstance(fragment.getActivity()).sendEvent(deviceInfo.getName().toString(), event.name(), videoUrl);
            }
        } else {
            Log.w(TAG, "No device connected");
            // The same error string serves both a failed load and the not-connected case.
            RemoteUtils.showToast(fragment.getActivity(), fragment.getString(R.string.error));
        }
    }

    @Override
    public void onItemLongClick(View view) {
    }
}
