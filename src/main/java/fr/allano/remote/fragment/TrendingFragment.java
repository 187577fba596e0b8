/*
 * Shows the most popular YouTube videos for the viewer's region, grouped by category, and opens a
 * chosen video on the connected TV. On view creation the fragment wires its views, builds a
 * YouTube Data API client and reads the API key, then fetches the region's categories on a
 * background task. When they arrive they are filtered and sorted, the first is selected, and its
 * videos are fetched. Tapping a category fetches its videos again, cancelling any pending video
 * fetch through the shared loadTask field. Tapping a video sends a back press and a view intent to
 * the TV, and a filter button slides the video list down or up by animating its top margin.
 */
package fr.allano.remote.fragment;

import android.animation.ValueAnimator;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.TrendingAdapter;
import fr.allano.remote.adapter.VideoAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Handles clicks on the filter button and taps in the video list; the category grid uses its own
 * anonymous listener.
 */
public class TrendingFragment extends Fragment implements View.OnClickListener, TrendingItemListener {

    private static final String TAG = "TrendingFragment";

    /**
     * YouTube Data API key, read from youtube.properties.
     */
    private String apiKey = null;
    /**
     * Built in setupRecyclers, which runs before either fetch starts, so both background tasks can
     * use it.
     */
    private YouTube youTubeClient;

    /**
     * Videos of the selected category.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * Shared in the same way with TrendingAdapter; filtering and sorting change it in place, and
     * its indexes are the grid positions used by the click listener.
     */
    private List<VideoCategory> categories = new ArrayList<>();

    /**
     * Set after the first category load and on each category tap; hideFilter reads its title to
     * restore the label.
     */
    private VideoCategory selectedCategory = null;
    private RecyclerView videosRecycler;
    private RecyclerView categoriesRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorText;

    private RelativeLayout filterLayout;
    private ImageButton filterButton;
    private AvenirNextTextView filterLabel;
    /**
     * Flipped by the filter button and cleared when the video list is dragged, so it decides which
     * animation the next button press runs.
     */
    private boolean filterOpen = false;

    /**
     * Only the video fetch is kept here, so a newer fetch or onDestroyView can cancel it; the
     * category fetch uses a local variable of the same name.
     */
    private AsyncTask<Void, Void, List<Video>> loadTask;

    private DeviceInfo deviceInfo;

    /**
     * The "fr" default is replaced in setupRecyclers by the device's country code; it sets the
     * region of both requests, and only the value "fr" also requests French category titles.
     */
    private String regionCode = "fr";

    /*
     * Fragment Life cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_trending, container, false);

        videosRecycler = rootView.findViewById(R.id.videos_recycler);
        categoriesRecycler = rootView.findViewById(R.id.category_recycler);
        progressBar = rootView.findViewById(R.id.progress);
        errorText = rootView.findViewById(R.id.error);
        filterButton = rootView.findViewById(R.id.filter_btn);
        filterLabel = rootView.findViewById(R.id.filter_txt);
        filterLayout = rootView.findViewById(R.id.filter_layout);
        // Read once here; analytics events are sent only while it is non-null.
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();

        // Order matters: setupRecyclers builds the client and adapters and sets regionCode,
        // loadApiKey sets the key, and only then does loadCategories start the request that reads
        // all three.
        setupRecyclers();

        loadApiKey();
        loadCategories();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a video result
        // arriving after this point never reaches the destroyed views.
        if (loadTask != null) {

            loadTask.cancel(true);
        }
    }

    /*
     *  HELPERS
     */

    /**
     * Setup Recyclers, buttons, youtube client.
     */
    private void setupRecyclers() {

        filterButton.setOnClickListener(this);

        // Read here so it is set before loadCategories builds its request.
        regionCode = RemoteUtils.getCountryCode(getActivity());

        // Tints the spinner grey by multiplying the colours of its drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        // This object is used to make YouTube Data API requests. The last
        // argument is required, but since we don't need anything
        // initialized when the HttpRequest is initialized, we provide
        // a no-op function.
        youTubeClient = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), request -> initRequest(request))
                .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(getActivity().getPackageName()).build();

        videosRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        videosRecycler.setAdapter(new VideoAdapter(getActivity(), videos, this));
        // Dragging the video list while the filter is open closes it, keeping filterOpen in step
        // with the animation.
        videosRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && filterOpen && filterLayout.getVisibility() == View.VISIBLE) {

                    filterOpen = false;
                    hideFilter();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Categories are laid out in a four-column grid.
        categoriesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        categoriesRecycler.setAdapter(new TrendingAdapter(getActivity(), categories, new TrendingItemListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The adapter position indexes categories directly, since that list is the
                // adapter's data.
                selectedCategory = categories.get(position);

                if (selectedCategory != null) {

                    videosRecycler.scrollToPosition(0);

                    // loadVideos cancels the previous video fetch first, so after quick taps only
                    // the last category's videos are shown; the highlight is then moved and the
                    // grid redrawn.
                    loadVideos(selectedCategory.getId());
                    ((TrendingAdapter) categoriesRecycler.getAdapter()).setSelectedPosition(position);
                    categoriesRecycler.getAdapter().notifyDataSetChanged();
                    AppPreferences.setLastTrending(getActivity(), selectedCategory.getSnippet().getTitle());
                }

                // Uses the same category title that was just stored as the last trending choice.
                if (deviceInfo != null) {

                    Analytics.getInstance(getActivity()).sendEvent(deviceInfo.getName().toString(), RemoteEvent.SWITCH_TRENDING.name(), selectedCategory.getSnippet().getTitle());
                }
            }

            @Override
            public void onItemLongClick(View view) {

            }
        }));
    }

    /**
     * Read the API key from youtube.properties.
     */
    private void loadApiKey() {

        // The properties file is read from the classpath, and try-with-resources closes the
        // stream; getProperty leaves apiKey null if the key is absent.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("youtube.properties")) {
            Properties properties = new Properties();
            properties.load(is);
            apiKey = properties.getProperty("youtube.apikey");
        } catch (IOException e) {
            Log.e(TAG, "IOException ==> " + e.getMessage());
        }
    }

    /**
     * fill the recycler with videos resource by category
     */
    private void loadVideos(final String categoryId) {

        // While loading, only the spinner shows; showVideos sets the final visibility either way.
        progressBar.setVisibility(View.VISIBLE);
        videosRecycler.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        // Stops an earlier category's fetch so its result cannot overwrite the newer one.
        if (loadTask != null) {

            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<Video>>() {
            @Override
            protected List<Video> doInBackground(Void... params) {

                try {
                    // Asks for the snippet, statistics and contentDetails parts; setFields then
                    // trims the reply to the listed fields, including five thumbnail sizes.
                    YouTube.Videos.List videoList = youTubeClient.videos().list("snippet,statistics,contentDetails");
                    // The mostPopular chart combined with a category and region gives that
                    // region's trending videos in that category, up to 50 per request.
                    videoList.setChart("mostPopular");
                    videoList.setFields("items(contentDetails,id,statistics,snippet(channelId,channelTitle,defaultLanguage,description,publishedAt,thumbnails(default/url,high/url,maxres/url,medium/url,standard/url),title))");
                    videoList.setKey(apiKey);
                    videoList.setVideoCategoryId(categoryId);
                    videoList.setRegionCode(regionCode);
                    videoList.setMaxResults(50L);
                    VideoListResponse videoListResponse = videoList.execute();

                    return videoListResponse.getItems();
                } catch (UserRecoverableAuthIOException e) {
                } catch (IOException e) {
                    Log.e(TAG, "Error occured", e);
                }

                // Null marks a failed request; showVideos treats null and an empty list the same
                // way.
                return null;
            }

            @Override
            protected void onPostExecute(List<Video> result) {

                dispatchResult(result);
            }

            // A non-empty result replaces the list and shows both lists; otherwise the error text
            // shows and both the video list and the category grid are hidden.
            private void showVideos(List<Video> videos) {

                if (videos != null && videos.size() != 0) {

                    TrendingFragment.this.videos.clear();
                    TrendingFragment.this.videos.addAll(videos);

                    // A full refresh is needed because the adapter's list was changed in place.
                    TrendingFragment.this.videosRecycler.getAdapter().notifyDataSetChanged();

                    TrendingFragment.this.videosRecycler.setVisibility(View.VISIBLE);
                    TrendingFragment.this.categoriesRecycler.setVisibility(View.VISIBLE);
                    TrendingFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    TrendingFragment.this.errorText.setVisibility(View.INVISIBLE);

                } else {

                    errorText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    TrendingFragment.this.videosRecycler.setVisibility(View.INVISIBLE);
                    TrendingFragment.this.categoriesRecycler.setVisibility(View.INVISIBLE);
                    errorText.setText(getString(R.string.error));
                }
            }

            // Called from onPostExecute, which already runs on the main thread, so runOnUiThread
            // runs showVideos at once.
            protected void dispatchResult(final List<Video> result) {

                // Skip if the fragment is no longer attached to an activity.
                if (getActivity() == null || !isAdded()) {

                    return;
                }

                getActivity().runOnUiThread(() -> showVideos(result)
                );
            }
        };

        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * fill the recycler with categories according region code
     */
    private void loadCategories() {

        // The category grid is hidden too until the categories arrive.
        progressBar.setVisibility(View.VISIBLE);
        videosRecycler.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        categoriesRecycler.setVisibility(View.INVISIBLE);

        AsyncTask<Void, Void, List<VideoCategory>> loadTask = new AsyncTask<Void, Void, List<VideoCategory>>() {
            @Override
            protected List<VideoCategory> doInBackground(Void... params) {

                try {
                    YouTube.VideoCategories.List getCategories = youTubeClient.videoCategories().list("snippet");
                    // Only id, assignable and title are requested, which is all that filtering,
                    // sorting and the label read.
                    getCategories.setFields("items(id,snippet(assignable,title))");
                    // hl sets the language of the returned category titles.
                    if (regionCode.equals("fr")) {
                        getCategories.setHl("fr-FR");
                    }
                    getCategories.setKey(apiKey);
                    getCategories.setRegionCode(regionCode);

                    final VideoCategoryListResponse response = getCategories.execute();
                    return response.getItems();
                } catch (UserRecoverableAuthIOException e) {
                } catch (IOException e) {
                    Log.e(TAG, "Error occured", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<VideoCategory> result) {

                dispatchResult(result);
            }

            /**
             * Update categories list.
             *
             * @param result categories returned by the YouTube API
             */
            private void showCategories(List<VideoCategory> result) {

                if (result != null) {

                    filterCategories(result);
                }
                // On failure or a reply with no category left to show, the category grid stays
                // INVISIBLE and the video list stays GONE, as set in loadCategories. Only the error
                // text shows.
                if (result == null || categories.isEmpty()) {

                    errorText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {

                    // Sorts by title ignoring case, so index 0 is the first title alphabetically;
                    // for example "Music", "autos", "Comedy" become "autos", "Comedy", "Music".
                    Collections.sort(categories, (category, category2) -> compareCategories(category, category2));

                    ((TrendingAdapter) categoriesRecycler.getAdapter()).setSelectedPosition(0);
                    categoriesRecycler.getAdapter().notifyDataSetChanged();

                    loadVideos(categories.get(0).getId());
                    filterLabel.setText(categories.get(0).getSnippet().getTitle());
                    selectedCategory = categories.get(0);
                }
            }

            /**
             * Compare sort (Alphabetical Order)
             *
             * @param category  1
             * @param category2 2
             * @return alphabetical order
             */
            private int compareCategories(VideoCategory category, VideoCategory category2) {

                // filterCategories has already dropped categories without a snippet, so getSnippet
                // is non-null here.
                return category.getSnippet().getTitle().compareToIgnoreCase(category2.getSnippet().getTitle());
            }

            // Same attachment check as the video task, so no category result reaches a detached
            // fragment.
            protected void dispatchResult(final List<VideoCategory> result) {

                // Skip if the fragment is no longer attached to an activity.
                if (getActivity() == null || !isAdded()) {

                    return;
                }

                getActivity().runOnUiThread(() -> showCategories(result)
                );
            }
        };

        // Runs on the thread pool, like the video fetch.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the assignable categories, except the one with id "25".
     *
     * @param categoryList get category list from the API
     */
    private void filterCategories(List<VideoCategory> categoryList) {

        // Cleared first, so a repeated load replaces the categories rather than appending to them.
        categories.clear();

        for (VideoCategory category : categoryList) {
            // The snippet null check comes first so getAssignable is never called on a missing
            // snippet.
            if (category.getSnippet() != null && category.getSnippet().getAssignable() && !category.getId().equals("25")) {
                categories.add(category);
            }
        }
    }

    /**
     * FILTERING METHODS
     */

    private void showFilter() {

        // Animates the video list's top margin from 0 to 160 dp over 300 ms, then switches the
        // label to the filter text and the button to the cancel icon.
        ValueAnimator anim = ValueAnimator.ofInt(0, RemoteUtils.dpToPx(getActivity(), 160));
        anim.addUpdateListener((ValueAnimator valueAnimator) -> slideListDown(valueAnimator));
        anim.setDuration(300);
        anim.start();

        filterLabel.setText(getResources().getString(R.string.filter));
        filterButton.setImageResource(R.drawable.ic_action_cancel);
    }

    /**
     * Each animation frame applies the current value as the top margin; setLayoutParams makes the
     * view lay out again with it.
     */
    private void slideListDown(ValueAnimator valueAnimator) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videosRecycler.getLayoutParams();
        params.setMargins(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
        videosRecycler.setLayoutParams(params);
    }

    /**
     * Runs the same animation in reverse, from 160 dp back to 0, and restores the label to the
     * selected category's title when one is known.
     */
    private void hideFilter() {

        ValueAnimator anim = ValueAnimator.ofInt(RemoteUtils.dpToPx(getActivity(), 160), 0);
        anim.addUpdateListener((ValueAnimator valueAnimator) -> slideListUp(valueAnimator));
        anim.setDuration(300);
        anim.start();

        if (selectedCategory != null && selectedCategory.getSnippet() != null) {

            filterLabel.setText(selectedCategory.getSnippet().getTitle());
        }

        filterButton.setImageResource(R.drawable.ic_action_filter);
    }

    /**
     * Same as slideListDown; the direction comes only from the animator's range.
     */
    private void slideListUp(ValueAnimator valueAnimator) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videosRecycler.getLayoutParams();
        params.setMargins(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
        videosRecycler.setLayoutParams(params);
    }

    /**
     * Long presses on videos do nothing.
     */
    @Override
    public void onItemLongClick(View view) {

    }

    /**
     * Process intent according the clicked item on videos recycler.
     */
    @Override
    public void onItemClick(View view, int position) {

        // Process only if a device is connected
        if (RemoteApplication.getService() != null && RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {

            ImeInputConnection service = RemoteApplication.getService();

            String videoUrl = "http://www.youtube.com/watch?v=" + videos.get(position).getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoUrl));
            // Two boolean extras are added to the intent that is sent to the TV.
            intent.putExtra("force_fullscreen", true);
            intent.putExtra("finish_on_ended", true);

            // A full back press, key down then key up, is sent to the TV before the intent.
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);

            service.sendPrivateIntent(intent);

            if (deviceInfo != null) {

                Analytics.getInstance(getActivity()).sendEvent(deviceInfo.getName().toString(), RemoteEvent.WATCH_VIDEO_TRENDING.name(), videoUrl);
            }
        } else {

            Log.w(TAG, "No device connected");
            RemoteUtils.showToast(getActivity(), getString(R.string.error));
        }
    }

    @Override
    public void onClick(View view) {

        // Only the filter button is handled; the flag is flipped first, and its new value picks
        // which animation runs.
        if (filterButton == view) {

            filterOpen = !filterOpen;

            if (filterOpen) {

                showFilter();
            } else {

                hideFilter();
            }
        }
    }

    /**
     * Passed to the YouTube builder as the request initializer and leaves each request unchanged.
     */
    private static void initRequest(HttpRequest request) {
    }

    /**
     * Creates the fragment with no arguments; all its setup happens in onCreateView.
     */
    public static TrendingFragment newInstance() {
        return new TrendingFragment();
    }
}
