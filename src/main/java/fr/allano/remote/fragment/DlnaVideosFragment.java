/*
 * Lists the videos of one DLNA media server, held in an adapter passed to the constructor, and
 * sends a tapped video to a media renderer found by the host activity. onStart attaches this
 * fragment as the item listener and shows a spinner until the adapter first reports a change;
 * onStop detaches it. A query from the SearchView or from handleSearchIntent goes to search(),
 * which shows a fresh adapter and fills it through SearchTask on a background thread, while
 * search(null) brings the full listing back. A tap builds DIDL-Lite metadata, picks a resource URL
 * with findPlayableUrl, then sends SetAVTransportURI and, only once that succeeds, Play.
 */
package fr.allano.remote.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.DlnaVideoAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.dlna.DlnaLoadTask;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAConversionIndicator;
import org.jupnp.support.model.dlna.DLNAConversionIndicatorAttribute;
import org.jupnp.support.model.dlna.DLNAProfileAttribute;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Affiche la liste des vidéos provenant d'un périphérique DLNA et permet de les envoyer sur d'autres périphériques DLNA.
 */
public class DlnaVideosFragment extends Fragment implements TrendingItemListener {
    public static final String TAG = "DlnaVideosFragment";

    /**
     * Both are assigned in onCreateOptionsMenu and stay null until the menu is built, which is why
     * onActivityCreated checks searchView first.
     */
    private SearchView searchView;
    private MenuItem   searchMenuItem;

    /**
     * Full listing of the server. Searches show other adapters in recyclerView but never modify
     * this one, so search(null) can put it back and the local filter in SearchTask can read from
     * it.
     */
    private DlnaVideoAdapter adapter;
    private ProgressBar      progressBar;
    private RecyclerView     recyclerView;
    private CoordinatorLayout coordinatorLayout;

    private RemoteDevice       device;
    private RemoteService contentDirectoryService;

    public DlnaVideosFragment() {
    }

    public DlnaVideosFragment(RemoteDevice device, DlnaVideoAdapter adapter) {
        this.device = device;
        // Looked up once here, so this constructor must run before any search. The no-argument
        // constructor leaves device, contentDirectoryService and adapter null, and onCreate then
        // closes the list.
        this.contentDirectoryService = device.findService(new UDAServiceType("ContentDirectory"));
        this.adapter = adapter;
    }

    /**
     * Items may already be loaded when the fragment comes back from the back stack; in that case
     * the spinner is hidden at once instead of waiting for a change notification.
     */
    @Override
    public void onStart() {
        super.onStart();

        adapter.setListener(this);

        if (adapter.getItemCount() > 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            adapter.registerAdapterDataObserver(adapterObserver);
        }
    }

    /**
     * Any notification hides the spinner and removes the observer, so it acts at most once for
     * each registration made in onStart.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        private void update() {
            progressBar.setVisibility(View.GONE);
            adapter.unregisterAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }
    };

    /**
     * The observer is only registered in onStart while the list is empty, so its removal here
     * depends on the same empty-list condition.
     */
    @Override
    public void onStop() {
        super.onStop();

        adapter.setListener(null);
        if (adapter.getItemCount() == 0) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the search field does not
        // exist.
        setHasOptionsMenu(true);

        // Made again by the system (after a rotation or a process restore) without its server:
        // back to the server list.
        if (device == null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Only acts when the menu was built before the activity finished creating; otherwise
     * onCreateOptionsMenu binds the searchable configuration itself.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (searchView != null) {
            final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so search intents without a query and
     * intents with another action are ignored. setQuery with false only fills the field and does
     * not submit the query a second time.
     */
    public void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query)) {
                search(query);
                searchView.setQuery(query, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_dlnavideos, container, false);

        recyclerView = coordinatorLayout.findViewById(R.id.dlnavideos_recycler);
        // The full listing is shown first; search() later swaps in other adapters.
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), layoutManager.getOrientation());
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);

        // progressBar only exists from this point on, and onStart and the observer depend on it.
        progressBar = coordinatorLayout.findViewById(R.id.progress);

        return coordinatorLayout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu before inflating this fragment's own menu, so only
        // this menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.fragment_dlna_videos_menu, menu);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.menu_action_search);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconifiedByDefault(false); //Do not apply icon for Search button.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        if (null != getActivity()) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // Closing the search field restores the full listing and collapses the action view.
        searchView.setOnCloseListener(this::collapseSearch);

        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        search(query);

                        // Returning true marks the submit as handled, so the SearchView does not
                        // also launch its own search intent.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                }
        );

        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search item also restores the full listing.
                        search(null);
                        return true;
                    }
                });
    }

    /**
     * Used as the SearchView close listener. collapseActionView also triggers
     * onMenuItemActionCollapse, which calls search(null) once more, and its boolean result becomes
     * the listener's return value.
     */
    private boolean collapseSearch() {
        search(null);

        return searchMenuItem.collapseActionView();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Reads the adapter currently shown rather than the field, so position refers to the
        // search results while a search is on screen.
        final DlnaVideoAdapter adapter = (DlnaVideoAdapter) recyclerView.getAdapter();
        final VideoItem item  = adapter.getItem(position);

        final RemoteActivity activity = (RemoteActivity) getActivity();
        // A null result means no renderer is available; in that case a snackbar offers to install
        // one.
        final RemoteService mediaRenderer = activity.findMediaRenderer();
        if (mediaRenderer != null) {
            final String rendererName = mediaRenderer.getDevice().getDetails().getFriendlyName();

            // Construit les métadonnées DIDL Lite
            String metaData;
            // A metadata failure does not stop playback: the URI is then sent with null metadata.
            try {
                metaData = buildMetadata(item);
            } catch (Exception e) {
                Log.w(TAG, "Cannot build " + item.getTitle() + " metadata", e);
                metaData = null;
            }

            // Trouve l'URL de la ressource vidéo
            String videoUrl = findPlayableUrl(item);
            // Démarre la lecture sur le périphérique DLNA
            activity.getUpnpService().getControlPoint().execute(
                    new SetAVTransportURI(mediaRenderer, videoUrl, metaData) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            // Lance la lecture
                            controlPoint.execute(new Play(mediaRenderer) {
                                @Override
                                public void success(ActionInvocation invocation) {
                                    Log.i(TAG, "Play " + item.getTitle() + " on " + rendererName);
                                    // TODO une SnackBar pour indiquer ou basculer ? cf Video Fragment
                                }

                                @Override
                                public void failure(
                                        ActionInvocation invocation,
                                        UpnpResponse operation,
                                        String defaultMsg) {
                                    Log.e(TAG, "Cannot play " + item.getTitle() + " on " + rendererName + ": " + defaultMsg, invocation.getFailure());
                                    // TODO une SnackBar ?
                                }
                            });
                        }

                        @Override
                        public void failure(
                                ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                            Log.e(TAG, "Cannot play " + item.getTitle() + " on " + rendererName + ": " + defaultMsg, invocation.getFailure());
                            // TODO une SnackBar ?
                        }
                    });
        } else {
            Log.e(TAG, "No MediaRenderer");

            // LENGTH_INDEFINITE keeps the snackbar visible until the user taps its action or it is
            // dismissed.
            Snackbar snackBar = Snackbar.make(coordinatorLayout, getString(R.string.install_kodi_description), Snackbar.LENGTH_INDEFINITE);
            snackBar.setAction(R.string.install_kodi, view -> openKodiInstall(activity, view));

            snackBar.show();
        }
    }

    /**
     * Opens the store page for the package named in the market: URI through the application's
     * service, then selects the first drawer entry.
     */
    private static void openKodiInstall(RemoteActivity activity, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.xbmc.kodi"));
        RemoteApplication.getService().sendPrivateIntent(intent);
        activity.getDrawerFragment().selectItem(0);
    }

    @Override
    public void onItemLongClick(View view) {
        // nothing
    }

    /**
     * Crée les métadonnées DIDL Lite pour le média.
     */
    public String buildMetadata(VideoItem item) throws Exception {
        DIDLContent didl = new DIDLContent();

        didl.addItem(item);

        final DIDLParser didlParser = new DIDLParser();
        return didlParser.generate(didl);
    }

    /**
     * Essaie de trouver la meilleure URL (la plus compatible en protocole et format) pour le média.
     */
    public String findPlayableUrl(VideoItem item) {
        // TODO il faudrait aussi choisir par rapport à la qualité (résolution)
        // d'abord on s'occupe du format et éventuellement du transcoding, ensuite on regarde si la vidéo existe plus en HD (ou SD ?) avec le même format.

        final List<Res> backupVideoUrls = new ArrayList<>();

        for (Res res : item.getResources()) {
            String outputMimeType = res.getProtocolInfo().getContentFormat();

            // TODO vérifier s'il ne faudrait pas insérer le type MIME en 3ème colonne de videoMimeTypes
            if (!outputMimeType.startsWith("video") || !DlnaLoadTask.videoMimeTypes.contains(outputMimeType)) {
                continue;
            }

            // Parses the DLNA attributes from the additional-info field of protocolInfo, such as
            // DLNA.ORG_PN and DLNA.ORG_CI.
            DLNAProtocolInfo profile = new DLNAProtocolInfo(res.getProtocolInfo());

            DLNAProfileAttribute pn = (DLNAProfileAttribute) profile.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);
            DLNAConversionIndicatorAttribute ci = (DLNAConversionIndicatorAttribute) profile.getAttribute(DLNAAttribute.Type.DLNA_ORG_CI);

            if (ci == null || ci.getValue() != DLNAConversionIndicator.NONE) {
                backupVideoUrls.add(res);

            } else if (pn != null && DlnaLoadTask.videoFormats.contains(pn.getValue())) {
                return res.getValue(); // TODO tester tout de suite le codec ?
            } else {
                backupVideoUrls.add(0, res);
            }
        }

        if (!backupVideoUrls.isEmpty()) {
            return backupVideoUrls.get(0).getValue();
        }

        return null;
    }

    /**
     * null puts the original full adapter back. Any other query gets a new empty adapter; earlier
     * tasks keep filling adapters that are no longer shown. THREAD_POOL_EXECUTOR lets this task
     * run in parallel with other AsyncTasks instead of waiting for them in the serial default
     * executor.
     */
    public void search(String query) {
        if (query == null) {
            recyclerView.setAdapter(adapter);
        } else {
            final DlnaVideoAdapter adapter = new DlnaVideoAdapter(getActivity());
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.VISIBLE);

            new SearchTask(((RemoteActivity) getActivity()).getUpnpService().getControlPoint(), adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }
    }

    /**
     * Takes the query as its only parameter, publishes batches of VideoItem to the shown adapter
     * as they arrive, and returns every result to onPostExecute.
     */
    private class SearchTask extends AsyncTask<String, VideoItem, List<VideoItem>> {

        private final ControlPoint controlPoint;
        /**
         * Adapter for the search results, distinct from the fragment's full listing, which the
         * code reaches as DlnaVideosFragment.this.adapter.
         */
        private final DlnaVideoAdapter adapter;

        public SearchTask(ControlPoint controlPoint, DlnaVideoAdapter adapter) {
            this.controlPoint = controlPoint;
            this.adapter = adapter;
        }

        @Override
        protected List<VideoItem> doInBackground(String... params) {
            final List<VideoItem> allResults = new ArrayList<>();

            final String query = params[0];

            // When the server offers the ContentDirectory Search action, the search runs on the
            // server; otherwise the titles already loaded are filtered locally.
            if (contentDirectoryService.getAction("Search") != null) {
                // Runs one Search for each folder name, used as the container id; the query text
                // is passed unchanged as the search criteria.
                for (final String folder : DlnaVideosFragment.this.adapter.getFolderNames()) {
                    Search search = new Search(
                            contentDirectoryService,
                            folder,
                            query
                    ) {
                        @Override
                        public void received(ActionInvocation invocation, DIDLContent didl) {
                            List<VideoItem> foundVideoItems = new ArrayList<>();
                            // Keeps only VideoItems that have at least one resource whose content
                            // format is in videoMimeTypes. The break adds each item once even when
                            // several of its resources match.
                            for (Item item : didl.getItems()) {
                                if (item instanceof VideoItem) {
                                    for (Res resource : item.getResources()) {
                                        if (DlnaLoadTask.videoMimeTypes.contains(resource.getProtocolInfo().getContentFormat())) {
                                            foundVideoItems.add((VideoItem) item);
                                            break;
                                        }

                                    }

                                }
                            }

                            if (!foundVideoItems.isEmpty()) {
                                allResults.addAll(foundVideoItems);
                                // Each folder publishes its own batch, so an item found under two
                                // folders can appear twice in the results.
                                publishProgress(foundVideoItems.toArray(new VideoItem[foundVideoItems.size()]));
                            }
                        }

                        @Override
                        public void failure(
                                ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                            Log.e(TAG, defaultMsg, invocation.getFailure());
                            // A failure in one folder hides the spinner, on the main thread as this
                            // runs on UPnP's, but the loop goes on to the remaining folders.
                            progressBar.post(() -> progressBar.setVisibility(View.GONE));
                        }

                        @Override
                        public void updateStatus(Search.Status status) {
                            Log.v(TAG, "Search " + query + " on " + folder + ": " + status);
                        }
                    };

                    try {
                        // get() blocks this background thread until the callback has finished.
                        // Folders are therefore searched one after another, and allResults is
                        // complete before doInBackground returns. Errors are logged and the next
                        // folder is still searched.
                        controlPoint.execute(search).get(); // Attends la fin du callback
                    } catch (ExecutionException | InterruptedException e) {
                        Log.e(TAG, "Search error", e);
                    }
                }
            } else {
                // Case-insensitive substring match on item.getTitle(). For example, "cat" matches an item
                // whose getTitle() is "Cats".
                final String lowerCaseQuery = query.toLowerCase();
                // The count is read once, and the full listing is read from this background
                // thread.
                int count = DlnaVideosFragment.this.adapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    VideoItem item = DlnaVideosFragment.this.adapter.getItem(i);
                    if (item.getTitle().toLowerCase().contains(lowerCaseQuery)) {
                        allResults.add(item);
                    }
                }

                if (!allResults.isEmpty()) {
                    // In this branch all matches are published as a single batch.
                    publishProgress(allResults.toArray(new VideoItem[allResults.size()]));
                }
            }

            return allResults;
        }

        @Override
        protected void onProgressUpdate(VideoItem... values) {
            addResults(values);
        }

        @Override
        protected void onPostExecute(List<VideoItem> results) {
            showResults(results);
        }


        protected void addResults(VideoItem... items) {
            progressBar.setVisibility(View.GONE);
            adapter.addItems(items);
        }

        /**
         * Reached in both branches; the toast appears only when no item at all was found.
         */
        protected void showResults(List<VideoItem> items) {
            progressBar.setVisibility(View.GONE);

            if (items.isEmpty()) {
                Toast.makeText(getActivity(), R.string.no_result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
