/*
 * Tests the apps screen against the shared box API server, whose URL setUp places in a system
 * property before initializing BboxApi with the app's id and secret. Tests that need the API to
 * fail point that property at a closed port, and tearDown puts the server's URL back. A screen
 * comes up in one of two ways: in a bare AppCompatActivity holding only the fragment (showApps),
 * or in RemoteActivity, bound to a TvConnection's service and opened from the drawer
 * (showAppsInRemoteActivity). Either way, waitForApps then blocks until every adapter item has a
 * laid-out row, so names, item and drag can find rows by their position among the children. Tests
 * that involve a TV connect it first, check the lines it received, and leave tearDown to stop it.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.service.TvConnection.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.allano.bboxapi.BboxApi;
import fr.allano.bboxapi.BboxApiBase;
import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;
import standin.bbox.BboxApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * A fixed screen size gives the same layout on every run; waitForApps needs the screen to be tall
 * enough to lay out every row at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ApplicationFragmentTest {

    /**
     * Set only by tests that talk to a TV; it stays null otherwise, and tearDown stops it only
     * when set.
     */
    private TvConnection connection;
    private BboxApiServer server;
    private AppCompatActivity activity;
    /**
     * Kept from showApps so a test can drive the activity through leaving and coming back.
     */
    private ActivityController<AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = BboxApiServer.shared();
        // The API client is pointed at the test server through this property, which must be set
        // before initialize below.
        System.setProperty(BboxApiBase.URL_PROPERTY, server.url());
        Application app = RuntimeEnvironment.getApplication();
        BboxApi.initialize(app, app.getString(R.string.app_id), app.getString(R.string.app_secret), null);
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so a URL left pointing at the closed port by stopBoxApi would
        // make the API fail in every later test.
        System.setProperty(BboxApiBase.URL_PROPERTY, server.url());
        if (connection != null) {
            connection.stop();
        }
    }

    /** Makes the box API fail: it points at a closed port. */
    private static void stopBoxApi() {
        System.setProperty(BboxApiBase.URL_PROPERTY, "http://127.0.0.1:9");
    }

    private RecyclerView showApps() throws InterruptedException {
        // setup() takes the activity to resumed before the fragment is added, so the fragment
        // starts straight into a resumed host.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // commitNow adds the fragment synchronously, so its recycler can already be found when
        // waitForApps looks it up.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ApplicationFragment()).commitNow();
        return waitForApps();
    }

    /** The apps screen as the drawer opens it in RemoteActivity, bound to the connected service. */
    private RecyclerView showAppsInRemoteActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds to no real service; this makes a bind to ClientListenerService return
        // the already connected TvConnection's binder, so connection must be set before this call.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClientListenerService.class), connection.service.onBind(null));
        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        waitUntil(() -> true);
        ((RemoteActivity) activity).onDrawerItemSelected(2);
        // The drawer adds the fragment itself, so its recycler only exists once that transaction
        // has run.
        waitUntil(() -> activity.findViewById(R.id.application_recycler) != null);
        return waitForApps();
    }

    /**
     * The list is looked up once, and the same object is then polled and returned.
     */
    private RecyclerView waitForApps() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.application_recycler);
        // Both conditions are needed: a visible list with three apps passes only once its three
        // rows are laid out, not while the adapter is still empty or its rows are not yet created.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /**
     * Reads only laid-out children, in screen order, so the result matches the adapter order only
     * while every row fits on screen.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An unknown name gives indexOf -1, and getChildAt(-1) returns null, so a caller's click on
     * that tile fails with a NullPointerException.
     */
    private static View item(RecyclerView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }

    /**
     * The button switches the same recycler to the suggestions, so the caller's list is returned
     * and the wait is for the new item count to be laid out.
     */
    private RecyclerView showSuggestions(RecyclerView list) throws InterruptedException {
        activity.findViewById(R.id.recommendation_btn).performClick();
        waitUntil(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /** Long-presses the app's tile and gives the target the drag event action; returns the tile's icon. */
    private View drag(RecyclerView list, String name, int target, int action) {
        // The icon is looked up after the long press, from the row now at that name.
        item(list, name).performLongClick();
        View icon = item(list, name).findViewById(R.id.icone);
        // The event carries the icon as its local state, as a drag started from that tile would,
        // and is dispatched straight to the target view instead of through a real drag.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setLocalState(icon).build();
        activity.findViewById(target).dispatchDragEvent(event);
        return icon;
    }

    @Test
    public void showsTheBoxLaunchableAppsAndTheSuggestions() throws Exception {
        RecyclerView list = showApps();

        assertEquals(Arrays.asList("Guide TV", "Musique", "Vidéos"), names(list));
        assertEquals("3 applications installed", text(R.id.application));
        assertEquals("5 suggestions", text(R.id.recommendation));
        // server.hits records the paths requested, so this waits until the logos are fetched after
        // the list shows.
        waitUntil(() -> server.hits.containsKey("/v1.3/box/apps/app-2/logo"));
    }

    @Test
    public void aRowReboundBeforeItsLogoSessionAnswersKeepsItsNewIcon() throws Exception {
        RecyclerView list = showApps();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);

        // Guide TV's logo waits for the session; the row shows Vidéos, whose logo fails, before it comes.
        list.getAdapter().bindViewHolder(row, 0);
        // Rebinding to position 2 before the looper runs means Guide TV's logo answer arrives for
        // a row that now shows Vidéos.
        list.getAdapter().bindViewHolder(row, 2);
        // Running the main looper delivers both pending loads, the late one included.
        shadowOf(Looper.getMainLooper()).idle();

        ImageView icon = row.itemView.findViewById(R.id.icone);
        // The placeholder, 32x18, not Guide TV's square logo
        assertEquals(activity.getDrawable(R.drawable.ic_bg_sadcloud).getIntrinsicHeight(), icon.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void comingBackToTheSuggestionsShowsTheInstalledAppsAndTheButtonTheSuggestions() throws Exception {
        // The list is on the suggestions when the activity leaves.
        RecyclerView list = showSuggestions(showApps());

        // A full round trip of leaving and coming back, as the user pressing home and returning
        // would cause.
        controller.pause().stop().restart().start().resume();
        // On return, the installed apps show again.
        assertEquals(Arrays.asList("Guide TV", "Musique", "Vidéos"), names(waitForApps()));

        // The button still switches to the five suggestions afterwards.
        assertEquals(Arrays.asList("Kodi", "Netflix", "Plex", "Twitch", "VLC"), names(showSuggestions(list)));
    }

    @Test
    public void backFromTheSuggestionsShowsTheInstalledAppsAgain() throws Exception {
        connection = TvConnection.connect("Living room TV");
        RecyclerView list = showSuggestions(showAppsInRemoteActivity());

        // Inside RemoteActivity, back on the suggestions goes to the installed apps instead of
        // leaving the screen; the wait is for the three installed rows.
        activity.onBackPressed();
        waitUntil(() -> list.getChildCount() == 3);

        assertEquals(Arrays.asList("Guide TV", "Musique", "Vidéos"), names(list));
    }

    @Test
    public void theHelperSnackbarSendsTheHelpersStorePageToTheTvAndOpensTheRemote() throws Exception {
        connection = TvConnection.connect("Living room TV");
        // With the box API failing, the screen offers the helper snackbar, whose action this test
        // clicks.
        stopBoxApi();
        showAppsInRemoteActivity();
        waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // printed("intent") fills once the TV has received an intent line.
        waitUntil(() -> !connection.printed("intent").isEmpty());

        assertTrue(connection.printed("intent").get(0).contains("//details?id=fr.allano.tv.bboxapi#Intent;scheme=market;"));
        // After sending, the content switches to the remote control screen.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RemoteControlFragment);
    }

    @Test
    public void withoutTheBoxApiTheBrandAssetLessItsSuggestionsShowsWithTheHelperSnackbar() throws Exception {
        stopBoxApi();

        // No TV is connected here, and the box API is down, so the list comes from the fallback
        // set checked below.
        RecyclerView list = showApps();
        waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        // Five rows are shown while the count reads four suggestions; both are asserted exactly as
        // the screen gives them.
        assertEquals(Arrays.asList("Netflix", "Play Movies", "Play Store", "Settings", "YouTube"), names(list));
        assertEquals("4 suggestions", text(R.id.recommendation));
        assertEquals(activity.getString(R.string.install_helper_apps), text(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void theAssetFollowsTheTvBrandAndDatabaseRowsComeFirst() throws Exception {
        stopBoxApi();
        // A Freebox Player TV changes the fallback set, even with the API down.
        connection = TvConnection.connect("Freebox Player");
        assertEquals(Arrays.asList("Enregistrements", "Netflix", "YouTube"), names(showApps()));

        // A row with suggestion 0 counts as installed; once any such row exists, the second
        // showApps, which builds a new activity and fragment, shows only the database rows instead
        // of the TV's set.
        RemoteDatabase.getInstance(activity).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Application (appName, packageName, component, action, suggestion) VALUES (?, ?, ?, ?, 0)",
                new Object[]{"Radio", "com.example.radio", "com.example.radio/.Main", Intent.ACTION_MAIN});
        assertEquals(Arrays.asList("Radio"), names(showApps()));
    }

    @Test
    public void tappingAnAppSendsBackThenItsIntentToTheTv() throws Exception {
        connection = TvConnection.connect("Living room TV");
        RecyclerView list = showApps();

        item(list, "Vidéos").performClick();

        // The last line received is the intent, so the wait is for it.
        waitUntil(() -> !connection.printed("intent").isEmpty());
        List<String> received = connection.tv.getReceived();
        // subList(size-3, size-1) takes the two lines before the last: for a log ending in a key 4
        // press, a key 4 release and the intent, it yields exactly the press and release.
        assertEquals(Arrays.asList("key 4 down", "key 4 up"), received.subList(received.size() - 3, received.size() - 1));
        String intent = received.get(received.size() - 1);
        assertTrue(intent, intent.contains("action=android.intent.action.MAIN;")
                && intent.contains("component=com.example.videos/.MainActivity;"));
    }

    @Test
    public void activatingASuggestionMovesItToTheInstalledApps() throws Exception {
        // The dialog's positive button activates the suggestion Kodi.
        RecyclerView list = showSuggestions(showApps());

        item(list, "Kodi").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Activation returns the list to the installed apps; Musique is waited for because it only
        // shows once the list is back.
        waitUntil(() -> names(list).contains("Musique"));

        // Kodi joins in sorted order, and the suggestion count drops from 5 to 4.
        assertEquals(Arrays.asList("Guide TV", "Kodi", "Musique", "Vidéos"), names(list));
        assertEquals("4 suggestions", text(R.id.recommendation));
    }

    @Test
    public void storeListingSendsTheSuggestionsStorePageToTheTv() throws Exception {
        connection = TvConnection.connect("Living room TV");
        RecyclerView list = showSuggestions(showApps());

        item(list, "VLC").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitUntil(() -> !connection.printed("intent").isEmpty());
        String intent = connection.printed("intent").get(0);
        assertTrue(intent, intent.contains("//details?id=org.videolan.vlc#Intent;scheme=market;"));
    }

    @Test
    public void droppingAnAppOnDesactivateMakesItASuggestion() throws Exception {
        RecyclerView list = showApps();

        // The drop on the desactivate target moves Musique out of the installed apps.
        drag(list, "Musique", R.id.desactivate, DragEvent.ACTION_DROP);

        // Three installed apps become two, and five suggestions become six.
        assertEquals("2 applications installed", text(R.id.application));
        assertEquals("6 suggestions", text(R.id.recommendation));
        // The drag layout is hidden again after a drop.
        assertEquals(View.GONE, activity.findViewById(R.id.drag_layout).getVisibility());
    }

    @Test
    public void droppingAnAppOnShortcutAsksTheLauncherForAShortcutToIt() throws Exception {
        RecyclerView list = showApps();

        drag(list, "Guide TV", R.id.shortcut, DragEvent.ACTION_DROP);

        // The shortcut request goes out as a broadcast, so the last one recorded is checked.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Guide TV", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut intent names the app's component through the BUNDLE_EXTRAS_CMP extra.
        assertEquals("com.example.guide/com.example.guide.GuideActivity", shortcut.getStringExtra("BUNDLE_EXTRAS_CMP"));
    }

    @Test
    public void releasingATileOutsideBothTargetsShowsItsIconAndTheAppsAgain() throws Exception {
        RecyclerView list = showApps();

        // ACTION_DRAG_ENDED with no drop first is a release outside both targets.
        View icon = drag(list, "Musique", R.id.desactivate, DragEvent.ACTION_DRAG_ENDED);

        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drag_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infos_layout).getVisibility());
        // Nothing was dropped, so the installed count stays at 3.
        assertEquals("3 applications installed", text(R.id.application));
    }
}
