/*
 * Shows the signed-in Google account's YouTube subscriptions in a horizontal strip and the
 * selected channel's newest videos in a vertical list, and sends a tapped video to the connected
 * device. When the fragment becomes visible with a stored account email, it builds an OAuth-backed
 * YouTube client and loads subscriptions the first time. Without a stored email it opens the
 * system account chooser, and onActivityResult stores the chosen email and starts the same load.
 * Both requests run on the AsyncTask thread pool, and their results are copied into the two lists
 * handed to the adapters. Showing subscriptions selects the first one and fetches its videos.
 */
package fr.allano.remote.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.adapter.SearchResultAdapter;
import fr.allano.remote.adapter.SubscriptionAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextButton;
import fr.allano.remote.view.AvenirNextTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SubscriptionVideoFragment extends Fragment implements View.OnClickListener {

    public static SubscriptionVideoFragment newInstance() {
        return new SubscriptionVideoFragment();
    }

    /**
     * Request codes that let onActivityResult tell the account chooser result apart from the
     * consent screen started when the subscription request needs user authorization.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 2000;

    private static final String[] youtubeScopes = {"https://www.googleapis.com/auth/youtube.readonly"};
    private static final String logTag = "SubscriptionVideoFragment";

    /**
     * Both lists are refilled in place with clear and addAll rather than reassigned, so each stays
     * the same instance that was handed to its adapter in setupViews and that the click handlers
     * index by position.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    private List<SearchResult> videos = new ArrayList<>();

    private RecyclerView subscriptionRecycler;
    private RecyclerView videoRecycler;
    private ProgressBar progressBar;
    private AvenirNextTextView errorView;
    private AvenirNextButton selectAccountButton;
    private View separatorView;

    private YouTube youTube;
    /**
     * Used as the regionCode of every video search; setupViews replaces this default with
     * RemoteUtils.getCountryCode before any request runs.
     */
    private String regionCode = "fr";
    /**
     * Set as the key on every request; stays null until loadApiKey reads it, and stays null if
     * reading fails.
     */
    private String apiKey = null;
    private DeviceInfo deviceInfo;
    /**
     * Set only in setUserVisibleHint, so repeated visibility callbacks do not rebuild the client
     * or reload subscriptions.
     */
    private boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view must be bound before setupViews runs, because it configures them and attaches
        // adapters.
        View view = inflater.inflate(R.layout.fragment_video_susbcription, container, false);
        videoRecycler = view.findViewById(R.id.video_recycler);
        subscriptionRecycler = view.findViewById(R.id.subscription_recycler);
        progressBar = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);
        separatorView = view.findViewById(R.id.separator);
        selectAccountButton = view.findViewById(R.id.select_account);
        // Read once when the view is created; it is only used to name the device in the watch
        // analytics event.
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();

        setupViews();
        loadApiKey();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // With no stored email no client can be built, so the chooser is opened and the load
            // continues from onActivityResult.
            if (AppPreferences.getAccountEmail(getActivity()) == null) {
                showAccountPicker();
            } else {
                if (!dataLoaded) {
                    // The client must exist before loadSubscriptions, since its background task
                    // calls youTube directly.
                    initYouTubeClient();
                    loadSubscriptions();
                    dataLoaded = true;
                }
            }
        }
    }

    private void setupViews() {
        regionCode = RemoteUtils.getCountryCode(getActivity());
        selectAccountButton.setOnClickListener(this);

        // Tints the indeterminate spinner with the grey colour resource, multiplied over the
        // drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        subscriptionRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.HORIZONTAL, false));
        videoRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        // Init adapters
        subscriptionRecycler.setAdapter(new SubscriptionAdapter(getActivity(), subscriptions, new TrendingItemListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The spinner replaces the video list at once, and showVideos hides the spinner
                // again when the new channel's results arrive.
                progressBar.setVisibility(View.VISIBLE);
                videoRecycler.setVisibility(View.GONE);
                // A negative position, such as RecyclerView's -1 for no position, is ignored; the
                // spinner then stays up until some later load finishes.
                if (position >= 0) {
                    Subscription subscription = subscriptions.get(position);
                    ((SubscriptionAdapter) subscriptionRecycler.getAdapter())
                            .setSelectedPosition(position);
                    subscriptionRecycler.getAdapter().notifyDataSetChanged();
                    // Resets the video list to its first row so the newly chosen channel's results
                    // do not open midway down.
                    videoRecycler.scrollToPosition(0);
                    loadVideos(subscription);
                }
            }

            @Override
            public void onItemLongClick(View itemView) {

            }
        }));

        videoRecycler.setAdapter(new SearchResultAdapter(getActivity(), videos, new TrendingItemListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // A video is only sent when the service exists and reports CONNECTED; otherwise
                // the error string is shown as a toast.
                if (RemoteApplication.getService() != null
                        && RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
                    final ImeInputConnection inputConnection = RemoteApplication.getService();

                    // In YouTube search results only items of kind video carry a videoId, so a
                    // channel or playlist result gives null and is only logged.
                    final String videoId = videos.get(position).getId().getVideoId();
                    if (videoId != null) {
                        String url = "http://www.youtube.com/watch?v=" + videoId;
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.putExtra("force_fullscreen", true);
                        intent.putExtra("finish_on_ended", true);
                        inputConnection.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
                        inputConnection.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
                        // BACK down and up are sent first, then the watch intent.
                        inputConnection.sendPrivateIntent(intent);

                        // Analytics are skipped when no device info was captured; the event
                        // carries the device name, the WATCH_VIDEO_SUBSCRIPTIONS action and the
                        // watch URL.
                        if (deviceInfo != null) {
                            Analytics.getInstance(getActivity()).sendEvent(deviceInfo.getName().toString(),
                                    RemoteEvent.WATCH_VIDEO_SUBSCRIPTIONS.name(), url);
                        }
                    } else {
                        Log.e(logTag, "videoId is null");
                    }

                } else {
                    Log.w(logTag, "No device connected");
                    RemoteUtils.showToast(getActivity(), getString(R.string.error));
                }
            }

            @Override
            public void onItemLongClick(View itemView) {
            }
        }));
    }

    /**
     * Builds the OAuth credential for the stored email with the one requested scope and replaces
     * youTube with a new client. The root URL can be overridden through the youtube.rootUrl system
     * property and otherwise uses the library default.
     */
    private void initYouTubeClient() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                Arrays.asList(youtubeScopes));
        credential.setSelectedAccount(new Account(AppPreferences.getAccountEmail(getActivity()),
                GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));

        youTube = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName(getActivity().getPackageName())
                .build();
    }

    /**
     * Hides every part of the screen so that only the chooser is in front, then starts a chooser
     * limited to Google accounts. Android M and later use AccountManager's chooser and older
     * versions use the Play services AccountPicker. Both report back under REQUEST_ACCOUNT_PICKER.
     */
    private void showAccountPicker() {
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        subscriptionRecycler.setVisibility(View.GONE);
        videoRecycler.setVisibility(View.GONE);
        selectAccountButton.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        } else {
            final Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false,
                    null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Shows only the spinner, then fetches one page of at most 50 of the user's own subscriptions
     * in unread order. The fields mask keeps just the snippet parts the filter and adapter read.
     * No page token is sent, so an account with more than 50 subscriptions only shows the first
     * page.
     */
    private void loadSubscriptions() {
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        subscriptionRecycler.setVisibility(View.GONE);
        videoRecycler.setVisibility(View.GONE);
        selectAccountButton.setVisibility(View.GONE);
        new AsyncTask<Void, Void, List<Subscription>>() {
            @Override
            protected List<Subscription> doInBackground(Void... voids) {
                try {
                    YouTube.Subscriptions.List listSubscription = youTube.subscriptions().list("snippet");
                    listSubscription.setMine(true);
                    listSubscription.setOrder("unread");
                    listSubscription.setFields("items(snippet(channelId,channelTitle,resourceId,thumbnails,title))");
                    listSubscription.setMaxResults(50L);
                    listSubscription.setKey(apiKey);
                    SubscriptionListResponse listResponse = listSubscription.execute();
                    return filterSubscriptions(listResponse.getItems());
                } catch (UserRecoverableAuthIOException e) {
                    if (isAdded() && getActivity() != null) {
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "Error occured", ex);
                }
                // Null means the request failed and shows the error text. An empty list means the
                // account has no subscription to show and shows the no_subscriptions text.
                return null;
            }

            @Override
            protected void onPostExecute(List<Subscription> subscriptions) {
                // onPostExecute already runs on the main thread, so runOnUiThread runs
                // showSubscriptions at once. The attachment check skips it once the fragment is
                // detached, because getString would then throw.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> showSubscriptions(subscriptions));
                }
            }

            private void showSubscriptions(List<Subscription> subscriptions) {
                if (subscriptions == null) {
                    errorView.setText(getString(R.string.error));
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                    videoRecycler.setVisibility(View.GONE);
                    subscriptionRecycler.setVisibility(View.GONE);
                    selectAccountButton.setVisibility(View.GONE);
                } else {
                    if (subscriptions.size() == 0) {
                        errorView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        separatorView.setVisibility(View.GONE);
                        videoRecycler.setVisibility(View.GONE);
                        subscriptionRecycler.setVisibility(View.GONE);
                        errorView.setText(getString(R.string.no_subscriptions));
                    } else {
                        // The new result replaces the shared list before the adapter is notified,
                        // so the adapter never reads a stale size.
                        SubscriptionVideoFragment.this.subscriptions.clear();
                        SubscriptionVideoFragment.this.subscriptions.addAll(subscriptions);

                        subscriptionRecycler.setVisibility(View.VISIBLE);
                        separatorView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        videoRecycler.setVisibility(View.GONE);

                        ((SubscriptionAdapter) subscriptionRecycler.getAdapter()).setSelectedPosition(0);
                        subscriptionRecycler.getAdapter().notifyDataSetChanged();
                        loadVideos(SubscriptionVideoFragment.this.subscriptions.get(0));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * Returns a new list in the same order without any subscription whose resource channel ID
     * equals the one fixed ID below. For example, three subscriptions of which one points at that
     * channel give a list of two.
     */
    private List<Subscription> filterSubscriptions(List<Subscription> subscriptions) {
        List<Subscription> filtered = new ArrayList<>();

        for (Subscription subscription : subscriptions) {
            if (!subscription.getSnippet()
                    .getResourceId().getChannelId()
                    .equals("UCmzy72gDEpfXoFV9Xdtd0DQ")) {
                filtered.add(subscription);
            }
        }

        return filtered;
    }

    /**
     * Reads the youtube.apikey property from the youtube.properties resource on the class loader.
     * An IOException is only logged and leaves apiKey null.
     */
    private void loadApiKey() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("youtube.properties")) {
            Properties properties = new Properties();
            properties.load(is);
            apiKey = properties.getProperty("youtube.apikey");
        } catch (IOException e) {
            Log.e(logTag, "IOException ==> " + e.getMessage());
        }
    }

    /**
     * Searches the subscription's channel for up to 50 results, newest first, in the user's
     * region. The fields mask keeps the id and the snippet text and thumbnail URLs the adapter
     * shows. Only an IOException is caught, and it yields null, which showVideos turns into the
     * error text.
     */
    private void loadVideos(Subscription subscription) {
        new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... voids) {
                List<SearchResult> searchResults = null;
                try {
                    YouTube.Search.List searchList = youTube.search().list("snippet");
                    searchList.setFields("items(id(kind,videoId),snippet(channelId,channelTitle,description,publishedAt,thumbnails(default/url,high/url,maxres/url,medium/url,standard/url),title))");
                    searchList.setMaxResults(50L);
                    searchList.setRegionCode(regionCode);
                    searchList.setOrder("date");
                    searchList.setChannelId(subscription.getSnippet().getResourceId().getChannelId());
                    searchList.setKey(apiKey);
                    SearchListResponse response = searchList.execute();
                    searchResults = response.getItems();
                } catch (IOException e) {
                    Log.e(logTag, "Error occured", e);
                }
                return searchResults;
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> showVideos(searchResults));
                }
            }

            // The subscription strip is never touched here, so after an error or an empty result
            // the user can still pick another channel. A null result shows the error text and
            // hides the video list. A non-empty result replaces the shared list and shows it. An
            // empty result reuses the no_subscriptions text.
            private void showVideos(List<SearchResult> searchResults) {
                if (searchResults == null) {
                    errorView.setText(getString(R.string.error));
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                    videoRecycler.setVisibility(View.GONE);
                    selectAccountButton.setVisibility(View.GONE);
                } else {
                    if (searchResults.size() != 0) {
                        videos.clear();
                        videos.addAll(searchResults);

                        videoRecycler.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        separatorView.setVisibility(View.VISIBLE);
                        videoRecycler.getAdapter().notifyDataSetChanged();
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        separatorView.setVisibility(View.GONE);
                        videoRecycler.setVisibility(View.GONE);
                        errorView.setText(getString(R.string.no_subscriptions));
                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed here are ignored, and a result code other than OK or CANCELED
        // changes nothing.
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns the account name under AccountManager.KEY_ACCOUNT_NAME.
                    final String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                            Arrays.asList(youtubeScopes));
                    credential.setSelectedAccount(new Account(name, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));

                    new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                            .setApplicationName(getActivity().getPackageName())
                            .build();

                    // The email must be stored before initYouTubeClient, because that method reads
                    // the account back from preferences rather than from this result. This path
                    // does not set dataLoaded, so a later visibility callback can load once more.
                    AppPreferences.setAccountEmail(getActivity(), name);
                    initYouTubeClient();
                    loadSubscriptions();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling leaves only the select-account button visible, and pressing it
                    // opens the chooser again through onClick.
                    progressBar.setVisibility(View.GONE);
                    selectAccountButton.setVisibility(View.GONE);
                    subscriptionRecycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                    selectAccountButton.setVisibility(View.VISIBLE);
                }
                break;

            // result authorisation
            case REQUEST_AUTHORIZATION:
                // A cancelled consent screen offers account selection again, while a granted one
                // repeats the subscription request with the now-authorized client.
                if (resultCode == Activity.RESULT_CANCELED) {
                    progressBar.setVisibility(View.GONE);
                    subscriptionRecycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    selectAccountButton.setVisibility(View.VISIBLE);
                } else if (resultCode == Activity.RESULT_OK) {
                    progressBar.setVisibility(View.VISIBLE);
                    selectAccountButton.setVisibility(View.GONE);
                    subscriptionRecycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    loadSubscriptions();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The fragment is registered as the click listener only on the select-account button, so
        // other views are ignored.
        if (v == selectAccountButton) {
            showAccountPicker();
        }
    }
}
