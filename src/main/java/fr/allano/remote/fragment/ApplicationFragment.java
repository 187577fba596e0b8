/*
 * Shows the apps of the connected TV device as a four-column grid and switches it between
 * installed apps and recommended apps. Each resume reloads the lists, first through BboxApi and,
 * when that is absent or fails, through LoadAppsTask, which reads the database or a brand-specific
 * JSON asset. Suggestions from an asset that are not already displayed become the recommendations.
 * Tapping a tile launches it on the TV or, for a recommendation, opens an activate dialog, and
 * long-pressing starts a drag onto the deactivate or shortcut targets. The three lists and the
 * showRecommendations flag are shared by all these paths, and displayedApps is the adapter's own
 * list, so it is always cleared and refilled in place once setupViews has handed it over.
 */
package fr.allano.remote.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.bboxapi.BboxApi;
import fr.allano.bboxapi.callback.BboxAppsListener;
import fr.allano.bboxapi.model.BboxAppInfo;
import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.activity.ShortcutActivity;
import fr.allano.remote.adapter.ApplicationAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.database.Application;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.view.AvenirNextTextView;

import jp.wasabeef.blurry.Blurry;
import androidx.recyclerview.widget.DefaultItemAnimator;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Tiles fragment
 */
public class ApplicationFragment extends Fragment implements View.OnClickListener,
        View.OnDragListener,
        TrendingItemListener {
    /**
     * Log tag used by every Log call in this fragment.
     */
    private static final String TAG = "ApplicationFragment";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout dragLayout;
    private LinearLayout infosLayout;
    private AvenirNextTextView shortcutText;
    private AvenirNextTextView applicationText;
    private AvenirNextTextView recommendationText;
    private AvenirNextTextView desactivateText;
    private RelativeLayout recyclerLayout;
    private ImageButton recommendationButton;

    /**
     * Built on the main looper in setupViews and used only for the delayed scroll after an
     * activation; onPause removes its pending callbacks.
     */
    private Handler handler;
    /**
     * Refreshed on each onResume and may be null; it feeds brand detection for loading and
     * shortcuts, and the analytics labels.
     */
    private DeviceInfo deviceInfo;
    /**
     * Last dialog built by showActivateDialog, kept so onDestroyView can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;
    /**
     * Current fallback loader, kept so onStop and the next loadRemoteApps can cancel it before it
     * finishes.
     */
    private AsyncTask<Manufacturer, Void, List<Application>> appsTask;

    /**
     * Adapter position of the tile being dragged, set by onItemLongClick and read by onDrag on
     * drop; -1 until the first long press.
     */
    private int dragPosition = -1;
    /**
     * False while the installed list is displayed and true while the recommendations are;
     * toggleList flips it and reloadApps resets it to false.
     */
    private boolean showRecommendations = false;
    private List<Application> recommendedApps = new Vector<>();
    private List<Application> installedApps = new Vector<>();
    /**
     * The list the adapter reads; setupViews replaces this Vector with an ArrayList before
     * building the adapter, and every later change must mutate it in place or the adapter would
     * keep showing the old list.
     */
    private List<Application> displayedApps = new Vector<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all, where the menu is cleared so no
        // items show while this fragment is active.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_application, container, false);
        recyclerView = view.findViewById(R.id.application_recycler);
        progressBar = view.findViewById(R.id.progress);
        dragLayout = view.findViewById(R.id.drag_layout);
        infosLayout = view.findViewById(R.id.infos_layout);
        desactivateText = view.findViewById(R.id.desactivate);
        shortcutText = view.findViewById(R.id.shortcut);
        applicationText = view.findViewById(R.id.application);
        recommendationText = view.findViewById(R.id.recommendation);
        recyclerLayout = view.findViewById(R.id.recycler_layout);
        recommendationButton = view.findViewById(R.id.recommendation_btn);

        // Must run after every findViewById above, because it sets listeners on these views and
        // creates the adapter and handler that reloadApps depends on.
        setupViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the connected device
        deviceInfo = RemoteApplication.getConnectedDeviceInfo();
        // Every resume restarts loading and returns the grid to the installed list, so state from
        // before the pause is not kept.
        reloadApps();
    }

    @Override
    public void onPause() {
        if (handler != null) {
            // A null token removes every pending callback, which here is a scrollToApp posted by
            // activateApp, so it cannot run against a paused fragment.
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // With cancel(true), onPostExecute is not called for a cancelled AsyncTask, so a stopped
        // fragment's lists are not refilled by a late result.
        if (appsTask != null && appsTask.getStatus() != AsyncTask.Status.FINISHED) {
            appsTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dismissed here because the dialog would otherwise outlive the view it was shown over.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    private void setupViews() {
        recommendationButton.setOnClickListener(this);
        desactivateText.setOnDragListener(this);
        shortcutText.setOnDragListener(this);

        // MULTIPLY tints the spinner's indeterminate drawable with the grey colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);

        // Main looper, so runnables posted through this handler run on the UI thread where they
        // can touch views.
        handler = new Handler(getActivity().getMainLooper());

        // From here on this exact list instance belongs to the adapter created below.
        displayedApps = new ArrayList<>();

        // Four columns laid out top to bottom; reverse layout is off so position 0 is the top-left
        // tile.
        GridLayoutManager manager = new GridLayoutManager(getActivity(),
                4, RecyclerView.VERTICAL, false);
        manager.setReverseLayout(false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new ApplicationAdapter(getActivity(), displayedApps, this, this));

        // All four item animations last 400 ms, so inserts, removals and rebinds animate at the
        // same pace.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(400);
        itemAnimator.setRemoveDuration(400);
        itemAnimator.setMoveDuration(400);
        itemAnimator.setChangeDuration(400);
        recyclerView.setItemAnimator(itemAnimator);
    }

    private void reloadApps() {
        // Show progress, clear app lists and go back to the installed apps, which a reload shows
        showRecommendations = false;
        // The grid, its count label and the toggle button stay hidden until updateUi makes them
        // visible again.
        progressBar.setVisibility(View.VISIBLE);
        recommendationButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        applicationText.setVisibility(View.GONE);
        displayedApps.clear();
        installedApps.clear();
        recommendedApps.clear();

        // Try to use Bbox APIs
        fetchBboxApps();
    }

    private void fetchBboxApps() {
        // A null instance takes the fallback branch below, which loads from the database or assets
        // instead.
        BboxApi bboxApi = BboxApi.getInstance(false);
        if (bboxApi != null) {
            // onAppsLoaded hands UI work to runOnUiThread, so it works whichever thread delivers
            // the callback.
            bboxApi.getApps(new BboxAppsListener() {
                @Override
                public void onAppsLoaded(List<BboxAppInfo> bboxApps) {
                    Log.v(TAG, "Get Apps Success");
                    // Store installed applications. Each answer replaces the lists, so the answers
                    // of two reloads in flight do not list the apps twice.
                    installedApps.clear();
                    displayedApps.clear();
                    for (BboxAppInfo bboxApp : bboxApps) {
                        // Only launchable entries are kept, so the installed count shown later
                        // counts launchable apps only.
                        if (bboxApp.isLaunchable()) {
                            // An empty or null action falls back to Intent.ACTION_MAIN, because
                            // launchApp builds its Intent from this action string.
                            final String action = TextUtils.isEmpty(bboxApp.getAction()) ?
                                    Intent.ACTION_MAIN : bboxApp.getAction();
                            Application app = new Application(
                                    bboxApp.getName(),
                                    bboxApp.getPackageName(),
                                    bboxApp.getComponent(),
                                    null,
                                    action,
                                    null,
                                    null,
                                    bboxApp.getLogoUrl(),
                                    false);
                            installedApps.add(app);
                            displayedApps.add(app);
                        }
                    }
                    Activity activity = getActivity();
                    // The lists are already filled, but when the fragment is no longer visible the
                    // suggestions and UI refresh are skipped until the next reload.
                    if (activity != null && isVisible() && !isDetached()) {
                        activity.runOnUiThread(this::refresh);
                    }
                }

                // Suggestions are computed before the UI refresh because loadSuggestions filters
                // against displayedApps and updateUi shows their count.
                private void refresh() {
                    loadSuggestions();
                    refreshUi();
                }

                @Override
                public void onAppsError(Exception exception) {
                    Log.e(TAG, "Get Apps Failed: ", exception);
                    final Activity activity = getActivity();
                    // When the fragment is hidden at error time nothing is loaded and the grid
                    // stays empty until the next onResume reloads.
                    if (activity != null && isVisible() && !isDetached()) {
                        // Load apps from the database or assets as a fallback
                        loadRemoteApps();
                        // Ask the user to install Bbox APPs.
                        Snackbar snackbar = Snackbar.make(getView(),
                                getString(R.string.install_helper_apps), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.install_helper, view -> openInstallPage(activity, view));
                        snackbar.show();
                    }
                }

                // Sends a store-listing intent for the helper package to the TV through the remote
                // service, then switches the drawer to its first item.
                private void openInstallPage(Activity activity, View view) {
                    final Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=fr.allano.tv.bboxapi"));
                    RemoteApplication.getService().sendPrivateIntent(intent);
                    ((RemoteActivity) activity).getDrawerFragment().selectItem(0);
                }
            });
        } else {
            // No API instance: load the fallback list straight away and offer the same install
            // action as the error path.
            Log.v(TAG, "Bbox not found");
            loadRemoteApps();
            Snackbar snackbar = Snackbar.make(getView(),
                    getString(R.string.install_helper_apps), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.install_helper, this::openBboxStore);
            snackbar.show();
        }
    }

    /**
     * Same action as openInstallPage, but checks the activity for null because this snackbar can
     * be tapped after the fragment detaches.
     */
    private void openBboxStore(View view) {
        final Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=fr.allano.tv.bboxapi"));
        RemoteApplication.getService().sendPrivateIntent(intent);
        Activity activity = getActivity();
        if (activity != null) {
            ((RemoteActivity) activity).getDrawerFragment().selectItem(0);
        }
    }

    /**
     * Each brand loader parses one JSON array asset; parseApps returns an empty list when nothing
     * parses.
     */
    private static List<Application> loadFreeboxApps(Context context) {
        return parseApps(RemoteUtils.readAsset(context, "apps_freebox.json"));
    }

    private static List<Application> loadMiamiApps(Context context) {
        return parseApps(RemoteUtils.readAsset(context, "apps_miami.json"));
    }

    private static List<Application> loadNexusApps(Context context) {
        return parseApps(RemoteUtils.readAsset(context, "apps_nexus.json"));
    }

    private static List<Application> loadNvidiaApps(Context context) {
        return parseApps(RemoteUtils.readAsset(context, "apps_nvidia.json"));
    }

    private void loadRemoteApps() {
        // Cancelling the previous loader keeps two tasks from both clearing and refilling the
        // lists.
        if (appsTask != null && appsTask.getStatus() != AsyncTask.Status.FINISHED) {
            appsTask.cancel(true);
        }
        // onPostExecute runs on the main thread, so this anonymous subclass writes the shared
        // lists there; the detected brand is computed from deviceInfo before the task starts, and
        // executeOnExecutor runs it on the thread pool instead of the serial default.
        appsTask = new LoadAppsTask(getActivity()) {
            @Override
            protected void onPostExecute(List<Application> results) {
                onAppsLoaded(results);
            }

            // Both lists are replaced wholesale, so a late result overwrites earlier entries
            // instead of appending to them.
            protected void onAppsLoaded(List<Application> apps) {
                installedApps.clear();
                installedApps.addAll(apps);

                displayedApps.clear();
                displayedApps.addAll(apps);

                loadSuggestions();

                //Ui is refresh only when all apps are loaded
                refreshUi();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                RemoteUtils.detectDeviceBrand(deviceInfo));
    }

    /**
     * Run specific apps
     *
     * @param application chosen application
     */
    private void launchApp(final Application application) {
        // The tap does nothing unless the service exists, is CONNECTED, and the app has a
        // non-empty component string.
        if (RemoteApplication.getService() != null &&
                RemoteApplication.getService().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED
                && !TextUtils.isEmpty(application.getComponent())) {


            // A BACK press and release pair is sent to the TV as a DOWN then UP event.
            RemoteApplication.getService().sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
            RemoteApplication.getService().sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);

            // The action comes from the stored app, which the Bbox path defaults to ACTION_MAIN;
            // data is attached only when present.
            final Intent intent = new Intent(application.getAction());
            if (!TextUtils.isEmpty(application.getData())) {
                intent.setData(Uri.parse(application.getData()));
            }
            // The component is stored flattened as package/class, and unflattenFromString expands
            // a leading dot, so "com.example/.Main" targets com.example.Main.
            intent.setComponent(ComponentName.unflattenFromString(application.getComponent()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final ImeInputConnection service = RemoteApplication.getService();
            if (service != null) {
                service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
                service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
                service.sendPrivateIntent(intent);
                // Analytics.
                if (deviceInfo != null && deviceInfo.getUri() != null && deviceInfo.getName() != null) {
                    Analytics.getInstance(getActivity())
                            .sendEvent(deviceInfo.getName().toString(),
                                    RemoteEvent.APPS.name(),
                                    intent.getComponent().toString());
                }
            }
        }
    }

    /**
     * Safe to call from any thread, since updateUi is run through runOnUiThread; skipped when the
     * fragment is not visible.
     */
    private void refreshUi() {
        Activity activity = getActivity();
        if (activity != null && isVisible()) {
            activity.runOnUiThread(this::updateUi);
        }
    }

    private void updateUi() {
        // scrollToApp computes positions by counting names that compare lower ignoring case, so it
        // lands on the right tile only when this sort follows that same order.
        Collections.sort(displayedApps);

        // Any size of 0 or 1 takes the singular string, so an empty list reads with the singular
        // form; the count is the format argument.
        int installedPluralResId = (installedApps.size() > 1) ? R.string.applications_installed : R.string.application_installed;
        int recommendedPluralResId = (recommendedApps.size() > 1) ? R.string.recommendations : R.string.recommendation;

        applicationText.setText(getString(installedPluralResId, installedApps.size()));
        recommendationText.setText(getString(recommendedPluralResId, recommendedApps.size()));

        // A full rebind, because the lists were cleared and refilled in place without
        // finer-grained notifications.
        recyclerView.getAdapter().notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        applicationText.setVisibility(View.VISIBLE);
        recommendationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Expects a top-level JSON array whose elements are each consumed by the
     * Application(JsonReader) constructor; on an IOException the entries parsed before the failure
     * are kept, so a bad third element still returns the first two.
     */
    private static List<Application> parseApps(String json) {
        List<Application> apps = new ArrayList<>();
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginArray();
            while (reader.hasNext()) {
                apps.add(new Application(reader));
            }
            reader.endArray();
        } catch (IOException e) {
            Log.e(TAG, "Cannot parse remote apps", e);
        }
        return apps;
    }

    /**
     * Recommendations are the suggestion asset entries whose package name matches no displayed
     * app; with displayed packages {A} and asset entries A and B, recommendedApps becomes [B].
     */
    private void loadSuggestions() {
        // Call allowed only if activity has been attached and the fragment launched
        if (getActivity() == null || !isAdded()) return;

        // Add unique suggestions
        List<Application> allSuggestedApps = parseApps(RemoteUtils.readAsset(getActivity(), "apps_suggestion.json"));
        List<Application> suggestions = new ArrayList<>();
        for (Application suggestedApp : allSuggestedApps) {

            String packageName = suggestedApp.getPackageName();
            boolean isNew = true;

            for (Application alreadyAddedApp : displayedApps) {
                // Each displayed app needs a non-null package name here; entries inside the asset
                // are not compared with each other, so repeats in the file stay.
                if (alreadyAddedApp.getPackageName().equals(packageName)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) suggestions.add(suggestedApp);
        }

        // Refilled in place, keeping the same list instance that toggleList and the drag handler
        // read.
        recommendedApps.clear();
        recommendedApps.addAll(suggestions);
    }

    private void showActivateDialog(final Application application) {
        String description;
        final String lang = Locale.getDefault().getLanguage();
        // French locales get the default description and every other language gets the English
        // one.
        if (lang != null && lang.equals("fr")) {
            description = application.getDescription();
        } else {
            description = application.getDescriptionEn();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        builder.setMessage(description)
                .setTitle(application.getAppName())
                .setCancelable(true)
                .setPositiveButton(getString(R.string.activate), (dialog, which) -> activateApp(application, dialog, which))
                .setNegativeButton(getString(R.string.store_listing), (dialog, which) -> openStorePage(application, dialog, which));
        // Kept in the field so onDestroyView can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Moves a recommendation into the installed apps: it leaves displayedApps, which shows
     * recommendations at that moment, and recommendedApps, and is appended to installedApps.
     */
    private void activateApp(Application application,
                             DialogInterface dialog, int which) {
        // When the fragment is hidden nothing happens, including the dismiss, so the dialog stays
        // open.
        if (isVisible() && getActivity() != null) {
            // Add the application to the list of activated apps in the UI
            application.setSuggestion(false);
            displayedApps.remove(application);
            installedApps.add(application);
            recommendedApps.remove(application);
            // Posted through the handler so onPause can cancel it; after 300 ms the grid switches
            // back to installed apps and scrolls to the activated tile.
            handler.postDelayed(() -> scrollToApp(application), 300);

            // Analytics.
            if (deviceInfo != null && deviceInfo.getName() != null) {
                Analytics.getInstance(getActivity())
                        .sendEvent(deviceInfo.getName().toString(),
                                RemoteEvent.ACTIVE_APP.name(),
                                application.getPackageName());
            }

            // Close dialog
            dialog.dismiss();
        }
    }

    /**
     * Expects the recommendations to be shown, so toggleList switches to the installed list; its
     * runOnUiThread call runs at once on the main thread, so displayedApps is refilled and sorted
     * before countBefore runs.
     */
    private void scrollToApp(Application application) {
        toggleList();
        // With displayed names Alpha, Beta and Gamma and Beta activated, one name compares lower,
        // so the position is 1.
        int position = countBefore(application.getAppName(), displayedApps);
        recyclerView.scrollToPosition(position);
        // Posted so the lookup happens after the scroll has laid out the target row.
        recyclerView.post(() -> highlightItem(position));
    }

    private void highlightItem(int position) {
        // The view can be null when the row is not laid out, in which case no animation plays.
        View newView = recyclerView.getLayoutManager().findViewByPosition(position);
        if (newView != null) {
            // Animate if item exists
            playScaleAnimation(newView);
        }
    }

    /**
     * The store-listing intent reaches the TV only while the service is CONNECTED, but analytics
     * and the dismiss happen either way.
     */
    private void openStorePage(Application application,
                               DialogInterface dialog, int which) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("market://details?id=" + application.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        final ImeInputConnection service = RemoteApplication.getService();
        if (service != null && RemoteApplication.getService().getConnectionState()
                == ClientListenerService.ConnectionState.CONNECTED) {
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
            service.sendKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
            service.sendPrivateIntent(intent);
        }


        // Analytics
        if (deviceInfo != null && deviceInfo.getName() != null) {
            Analytics.getInstance(getActivity())
                    .sendEvent(deviceInfo.getName().toString()
                            , RemoteEvent.STORE_LISTING.name()
                            , application.getPackageName());
        }

        dialog.dismiss();
    }

    private void playScaleAnimation(View newView) {

        // Grows the tile from zero to full size around its own centre over 1.5 s.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);
        newView.startAnimation(scaleAnimation);
    }

    /**
     * Counts names strictly lower ignoring case, so equal names are not counted and the result
     * points at the first of them.
     */
    private int countBefore(String name, List<Application> apps) {
        int count = 0;
        for (Application app : apps) {

            if (app.getAppName().compareToIgnoreCase(name) < 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Swaps the grid between the two lists by refilling displayedApps in place and asking for a UI
     * refresh.
     */
    private void toggleList() {
        showRecommendations = !showRecommendations;
        displayedApps.clear();
        if (showRecommendations) {
            displayedApps.addAll(recommendedApps);
        } else {
            displayedApps.addAll(installedApps);
        }
        refreshUi();
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Rejects a stale or out-of-range position before indexing the list.
        if (pos < 0 || pos >= displayedApps.size()) return;
        Application application = displayedApps.get(pos);
        if (application != null) {
            if (!application.isSuggestion()) {
                launchApp(application);
            } else {
                showActivateDialog(application);
            }
        }
    }

    @Override
    public void onItemLongClick(View view) {
        // The adapter position is -1 when the view is not bound, and suggestion tiles cannot be
        // dragged.
        dragPosition = recyclerView.getChildAdapterPosition(view);
        if (dragPosition >= 0 && !displayedApps.get(dragPosition).isSuggestion()) {

            ImageView imageView = view.findViewById(R.id.icone);
            // The clip is empty; the drop handlers use the local state, the tile's icon view, as
            // the payload.
            ClipData dragData = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(imageView);

            // Start a "drag and drop" operation
            imageView.startDrag(
                    dragData,   // data to be dragged
                    shadowBuilder,   // drag shadow
                    imageView,       // local data about the drag and drop operation
                    0          // no needed flags
            );

            // Display bottom action buttons
            dragLayout.setVisibility(View.VISIBLE);
            infosLayout.setVisibility(View.INVISIBLE);
            recommendationButton.setVisibility(View.INVISIBLE);
            // The dragged icon is hidden so only the shadow shows; both drop paths below restore
            // it.
            imageView.setVisibility(View.INVISIBLE);

            // Scale animation
            desactivateText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up));
            shortcutText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up));

            // Set Blur
            Blurry.with(getActivity())
                    .radius(1)
                    .color(android.R.color.white)
                    .async()
                    .onto(recyclerLayout);
        }
    }

    /**
     * Registered on the deactivate and shortcut views; returning true for every event keeps them
     * receiving the rest of the drag, including the drop.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // Operations once item dropped
                Application application = displayedApps.get(dragPosition);
                ImageView imageView = (ImageView) event.getLocalState();
                imageView.setVisibility(View.VISIBLE);
                DeviceInfo device = deviceInfo;
                switch (view.getId()) {
                    // Deactivate
                    case R.id.desactivate:
                        // The app moves into recommendedApps but stays in displayedApps, so its
                        // tile remains until the list is next refilled; only the two count labels
                        // are updated here.
                        application.setSuggestion(true);
                        installedApps.remove(application);
                        recommendedApps.add(application);
                        int installedPluralResId = (installedApps.size() > 1) ? R.string.applications_installed : R.string.application_installed;
                        int recommendedPluralResId = (recommendedApps.size() > 1) ? R.string.recommendations : R.string.recommendation;
                        applicationText.setText(getString(installedPluralResId, installedApps.size()));
                        recommendationText.setText(getString(recommendedPluralResId, recommendedApps.size()));

                        // Analytics
                        if (device != null) {
                            // The analytics label is the device URI host, not the app.
                            Analytics.getInstance(getActivity())
                                    .sendEvent(device.getName().toString(),
                                            RemoteEvent.DESACTIVE_APP.name(),
                                            device.getUri().getHost());
                        }
                        break;
                    // Shortcut
                    case R.id.shortcut:

                        // Assumes the icon's drawable is a BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            Intent intent = new Intent(getActivity(), ShortcutActivity.class);
                            // ShortcutActivity receives the component string under this extra key.
                            intent.putExtra("BUNDLE_EXTRAS_CMP", application.getComponent());

                            // For the arcadyan brand the icon goes through buildChannelIcon first;
                            // every other brand uses the raw bitmap.
                            if (RemoteUtils.detectDeviceBrand(deviceInfo) == Manufacturer.arcadyan) {
                                RemoteUtils.addShortcut(getActivity(), intent, application.getAppName(), RemoteUtils.buildChannelIcon(getActivity(), bitmap));
                            } else {
                                RemoteUtils.addShortcut(getActivity(), intent, application.getAppName(), bitmap);
                            }
                            if (device != null) {
                                // Analytics
                                Analytics.getInstance(getActivity())
                                        .sendEvent(device.getName().toString(),
                                                RemoteEvent.APPS_CREATE_SHORTCUT.name(),
                                                device.getUri().getHost());
                            }
                        } else {
                            Log.w(TAG, "No bitmap for shortcut " + application);
                            RemoteUtils.showToast(getActivity(), getString(R.string.error));
                        }
                        break;

                    default:
                        break;
                }
                // Falls through: a drop also ends the drag.
            case DragEvent.ACTION_DRAG_ENDED:
                // Also the only event when the tile is released outside both drop targets.
                ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                // Removes the blur and restores the normal bottom bar and toggle button.
                Blurry.delete(recyclerLayout);
                dragLayout.setVisibility(View.GONE);
                infosLayout.setVisibility(View.VISIBLE);
                recommendationButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the recommendation button is registered with this listener.
        if (recommendationButton == view) {
            toggleList();
        }
    }

    /**
     * The recommendation button is exposed to callers as the back button.
     */
    public ImageButton getBackButton() {
        return recommendationButton;
    }

    /**
     * True while recommendations are shown, so a caller can tell the grid is in that view.
     */
    public boolean canGoBack() {
        return showRecommendations;
    }

    /**
     * Async task loading applications from the database, falling back to assets
     */
    private static class LoadAppsTask extends AsyncTask<Manufacturer, Void, List<Application>> {

        /**
         * Weak, so a running task does not keep the activity alive; get() can return null once it
         * has been collected.
         */
        private WeakReference<Context> contextRef;

        LoadAppsTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Application> doInBackground(Manufacturer... params) {
            return loadApps(params);
        }

        /**
         * Database rows win; only an empty table falls back to the brand's asset, and a null or
         * unlisted brand takes the default asset because none of the == checks match it.
         */
        protected List<Application> loadApps(Manufacturer... params) {
            Manufacturer manufacturer = params[0];

            // Runs on the background thread, which keeps the database query off the main thread.
            List<Application> apps = RemoteDatabase.getInstance(contextRef.get()).applicationDao().getAll();

            if (apps.isEmpty()) {
                if (manufacturer == Manufacturer.arcadyan) {
                    // Load specific Miami application list
                    apps = loadMiamiApps(contextRef.get());
                } else if (manufacturer == Manufacturer.freebox) {
                    // Load specific Freebox application list
                    apps = loadFreeboxApps(contextRef.get());
                } else if (manufacturer == Manufacturer.nvidia) {
                    // Load specific Nvidia application list
                    apps = loadNvidiaApps(contextRef.get());
                } else {
                    // Load default Nexus application list
                    apps = loadNexusApps(contextRef.get());
                }
            }

            // May still be empty when both the table and the chosen asset yield nothing.
            return apps;

        }

    }
}
