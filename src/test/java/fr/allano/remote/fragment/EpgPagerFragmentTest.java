/*
 * Drives EpgPagerFragment, the two-page programme guide, under Robolectric against a database that
 * is cleared before each test. The data comes either from EpgInitializer.init or from
 * saveEveningOfTwoBrands. Each test fixes the default zone to Paris, may open a TvConnection, and
 * shows the guide through Screens.show or the Host activity. It then waits for both child pages
 * before reading one page's RecyclerView through list and titles. Database work runs on a
 * single-thread executor and is awaited with get, so each write is done before the next step.
 * Several tests show the guide before initEpg, so the guide must pick up data that arrives after
 * it is shown.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.database.Channel;
import fr.allano.remote.database.EpgProgram;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.EpgInitializer;
import fr.allano.remote.service.ShortcutService;
import fr.allano.remote.service.TvConnection;
import standin.bbox.BboxApiServer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The programme guide on the EPG stand-in's data, which EpgInitializer saves as at the app's start
 * (the plain Application keeps RemoteApplication's own start-up load from running beside it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgPagerFragmentTest {

    /**
     * One minute in milliseconds; programme offsets and lengths are given in minutes and
     * multiplied by it, e.g. 40 * MIN is 2,400,000 ms.
     */
    private static final long MIN = 60_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Zone found before the test, put back in tearDown so the Paris zone set in setUp does not
     * leak into later tests.
     */
    private TimeZone zone;
    /**
     * Set only by the tests that connect a TV; tearDown stops it when it is non-null.
     */
    private TvConnection connection;
    /**
     * Activity hosting the guide, used for the filter button, the menu inflater and the service
     * the guide starts.
     */
    private AppCompatActivity activity;
    private EpgPagerFragment guide;

    @Before
    public void setUp() throws Exception {
        // The EPG is read as Paris time, the boxes' zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // Only the call is needed; its result is not kept.
        BboxApiServer.shared();
        // Empties every table and blocks on get until done, so no earlier test's channels or
        // programmes appear in this test's guide.
        Executors.newSingleThreadExecutor().submit(() -> RemoteDatabase.getInstance(context).clearAllTables()).get();
    }

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
        TimeZone.setDefault(zone);
    }

    /** EpgInitializer loads the channels and the EPG, as at the app's start. */
    private void initEpg() throws Exception {
        // Blocks on get, so the channels and programmes are stored before the caller goes on.
        Executors.newSingleThreadExecutor().submit(() -> EpgInitializer.init(context)).get();
    }

    /**
     * Shows a new guide and waits until its child fragment manager holds the two pages, the live
     * page and the evening page.
     */
    private void showGuide() throws Exception {
        guide = new EpgPagerFragment();
        activity = Screens.show(guide);
        waitUntil(() -> guide.getChildFragmentManager().getFragments().size() == 2);
    }

    /**
     * Returns the epg_recycler of the child page of the given class once it is visible and has at
     * least one row; throws an AssertionError naming the class when no page matches.
     */
    private RecyclerView list(Class<? extends EpgBaseFragment> page) throws InterruptedException {
        for (androidx.fragment.app.Fragment fragment : guide.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.epg_recycler);
                waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
                return list;
            }
        }
        throw new AssertionError(page);
    }

    /**
     * Sorted in natural order, so the assertions do not depend on the order in which the guide
     * lists its rows.
     */
    private List<String> titles(Class<? extends EpgBaseFragment> page) throws InterruptedException {
        List<String> titles = Screens.texts(list(page), R.id.name);
        titles.sort(null);
        return titles;
    }

    @Test
    public void actualPageListsWhatAirsNowOnTheBoxChannels() throws Exception {
        // Here the data is stored before the guide is shown.
        initEpg();
        showGuide();

        // No box connected: the guide of the arcadyan channels 1, 2, 3 and 14
        assertEquals(Arrays.asList("La M\u00e9t\u00e9o en direct", "Le Journal", "Le Match"), titles(EpgLiveFragment.class));
    }

    @Test
    public void tonightPageListsWhatStartsFromHalfPastEightOnePerChannel() throws Exception {
        saveEveningOfTwoBrands();

        // The guide waits for EpgInitializer, which finds the EPG of the day saved.
        showGuide();
        initEpg();

        // Not the programme on now, nor one shorter than 20 minutes, nor another brand's
        assertEquals(Arrays.asList("La Course", "Le D\u00e9bat", "Le Grand Film"), titles(EpgEveningFragment.class));
    }

    @Test
    public void aFreeboxGetsBothPagesOfItsOwnChannels() throws Exception {
        // The expected lists hold only channel 4's programmes, and channel 4 is the only channel
        // saved with brand "freebox".
        connection = TvConnection.connect("Freebox Player");
        saveEveningOfTwoBrands();
        showGuide();
        initEpg();

        assertEquals(Arrays.asList("Le Match libre"), titles(EpgLiveFragment.class));
        assertEquals(Arrays.asList("La Course libre"), titles(EpgEveningFragment.class));
    }

    /** Programmes on now and tonight of arcadyan channels 1 to 3 and Freebox channel 5, saved as EpgInitializer does. */
    private void saveEveningOfTwoBrands() throws Exception {
        // Before 21:00 "tonight" is 20:30 today, later it is now.
        Calendar evening = Calendar.getInstance();
        // Uses the Paris zone set in setUp. At 18:10, for example, at becomes 20:30 today with the
        // current seconds kept; at 22:00 it stays the current time.
        if (evening.get(Calendar.HOUR_OF_DAY) < 21) {
            evening.set(Calendar.HOUR_OF_DAY, 20);
            evening.set(Calendar.MINUTE, 30);
        }
        long at = evening.getTimeInMillis();
        long now = System.currentTimeMillis();
        Executors.newSingleThreadExecutor().submit(() -> {
            RemoteDatabase db = RemoteDatabase.getInstance(context);
            // Channel 4 repeats channel 3's third value and name and differs from it in its second
            // value and in its brand, "freebox".
            db.channelDao().insert(Arrays.asList(
                    new Channel(1, 1, 101, null, "Canal Un", null, "arcadyan"),
                    new Channel(2, 2, 102, null, "Deux Infos", null, "arcadyan"),
                    new Channel(3, 3, 103, null, "Sport Trois", null, "arcadyan"),
                    new Channel(4, 5, 103, null, "Sport Trois", null, "freebox")));
            // With at at 20:30: Le Flash runs 20:40 to 20:50, only 10 minutes, so the evening page
            // leaves it out. Le Grand Film at 21:00, Le Débat at 21:05 and La Course at 21:10
            // remain, one per arcadyan channel. Le Journal started 40 minutes ago and ends in 20,
            // so it shows on the live page.
            db.epgDao().insert(Arrays.asList(
                    programme("Le Journal", "Information", now - 40 * MIN, 60, 1),
                    programme("Le Match libre", "Sport", now - 40 * MIN, 60, 4),
                    programme("Le Grand Film", "Cin\u00e9ma", at + 30 * MIN, 110, 1),
                    programme("Le D\u00e9bat", "Information", at + 35 * MIN, 60, 2),
                    programme("Le Flash", "Information", at + 10 * MIN, 10, 3),
                    programme("La Course", "Sport", at + 40 * MIN, 90, 3),
                    programme("La Course libre", "Sport", at + 30 * MIN, 90, 4)));
            // The EPG of the day is already saved: EpgInitializer only tells the guide.
            AppPreferences.setVersionCode(context, 45);
            AppPreferences.setLastRequestEpg(context, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        }).get();
    }

    /**
     * Builds a programme whose id is "ev-" plus the title and which ends the given minutes after
     * start. The title and the genre each fill two fields, and the minute count is passed as well.
     */
    private static EpgProgram programme(String title, String genre, long start, long minutes, int channelId) {
        return new EpgProgram("ev-" + title, title, title, null, genre, genre, new Date(start), new Date(start + minutes * MIN), minutes, channelId);
    }

    /** Shows the guide in its content as RemoteActivity does; a recreation restores it. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the AppCompat views are inflated with it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // On a recreation the fragment manager restores the saved guide, so adding another
            // here would leave two guides in the content.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new EpgPagerFragment()).commitNow();
            }
        }
    }

    @Test
    public void aRotatedGuideShowsItsTwoPagesAndProgrammesAgain() throws Exception {
        initEpg();
        // setup drives the activity from create to visible, so the guide and its pages are
        // created.
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();

        // A rotation: the pages come back with their views made before the window shows.
        host.recreate();
        // The recreated activity holds a new guide; the field is pointed at it so list and titles
        // read the new pages.
        guide = (EpgPagerFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(Arrays.asList("La M\u00e9t\u00e9o en direct", "Le Journal", "Le Match"), titles(EpgLiveFragment.class));
        // The tab strip and each page once
        assertEquals(3, ((ViewGroup) guide.getView()).getChildCount());
    }

    @Test
    public void aProgrammeOfLessThanAMinuteIsListed() throws Exception {
        long now = System.currentTimeMillis();
        saveEveningOfTwoBrands();
        // La Minute runs from 5 seconds ago to 50 seconds from now on channel 2, with 0 as its
        // minute count, yet it must still reach the live page.
        Executors.newSingleThreadExecutor().submit(() -> RemoteDatabase.getInstance(context).epgDao().insert(Arrays.asList(
                new EpgProgram("ev-minute", "La Minute", "La Minute", null, "Information", "Information", new Date(now - 5_000L), new Date(now + 50_000L), 0, 2)))).get();
        showGuide();
        initEpg();

        assertTrue(titles(EpgLiveFragment.class).contains("La Minute"));
    }

    @Test
    public void genreGridCountsEachGenreAndATapFiltersUntilTheSecondTap() throws Exception {
        initEpg();
        showGuide();
        RecyclerView programmes = list(EpgLiveFragment.class);
        // The genre grid sits beside the programme list in the page's layout, so it is found from
        // the list's parent.
        RecyclerView grid = ((View) programmes.getParent()).findViewById(R.id.genre_recycler);
        // The filter button opens the grid of genre counts.
        activity.findViewById(R.id.filter_btn).performClick();

        // Pairs each genre label with the count shown in the same row, matching the two text lists
        // by index.
        Map<String, String> counts = new HashMap<>();
        List<String> genres = Screens.texts(grid, R.id.genre);
        List<String> numbers = Screens.texts(grid, R.id.nbr);
        for (int i = 0; i < genres.size(); i++) {
            counts.put(genres.get(i), numbers.get(i));
        }
        // With EpgInitializer's data on now: two Information programmes, one Sport and none in
        // Jeunesse.
        assertEquals("2", counts.get("Information"));
        assertEquals("1", counts.get("Sport"));
        assertEquals("0", counts.get("Jeunesse"));

        // A first tap on Sport keeps only its one programme.
        Screens.row(grid, genres.indexOf("Sport")).performClick();
        waitUntil(() -> programmes.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Le Match"), Screens.texts(programmes, R.id.name));

        // A second tap on the same genre removes the filter, and all three rows come back.
        Screens.row(grid, genres.indexOf("Sport")).performClick();
        waitUntil(() -> programmes.getAdapter().getItemCount() == 3);

        // A genre with no programme ignores the tap: the list stays as it is.
        Screens.row(grid, genres.indexOf("Jeunesse")).performClick();
        // The sleep and the idle give any late list update time to land before the unchanged count
        // is checked.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, programmes.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, programmes.getVisibility());
    }

    @Test
    public void textFilterOfAViewIntentLooksUpAChannelNumberOrElseATitle() throws Exception {
        initEpg();
        showGuide();
        RecyclerView programmes = list(EpgLiveFragment.class);

        // The last path segment is the filter text; "3" matches channel 3, whose programme on now
        // is Le Match.
        guide.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("remote://epg/3")));
        waitUntil(() -> programmes.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Le Match"), Screens.texts(programmes, R.id.name));

        guide.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("remote://epg/journal")));
        // Waits on the first row's title rather than the count, since the earlier result also had
        // one row.
        waitForFirstTitle(programmes, "Le Journal");
        assertEquals(1, programmes.getAdapter().getItemCount());

        // No match: the "no result" text instead of the list
        guide.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("remote://epg/nothing-like-this")));
        TextView error = ((View) programmes.getParent()).findViewById(R.id.error_epg);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.no_result), error.getText().toString());

        // No text: every programme again
        guide.handleIntent(new Intent(Intent.ACTION_VIEW));
        waitUntil(() -> programmes.getVisibility() == View.VISIBLE && programmes.getAdapter().getItemCount() == 3);
    }

    /**
     * Waits until position 0 has a bound view holder whose name text equals title;
     * findViewHolderForAdapterPosition returns null until that row is laid out.
     */
    private static void waitForFirstTitle(RecyclerView programmes, String title) throws InterruptedException {
        waitUntil(() -> programmes.findViewHolderForAdapterPosition(0) != null && title.equals(
                ((TextView) programmes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString()));
    }

    @Test
    public void searchFieldFiltersTheGuideAndClosingItClearsTheFilter() throws Exception {
        initEpg();
        showGuide();
        RecyclerView programmes = list(EpgLiveFragment.class);
        // A MenuBuilder receives the guide's options menu, so onCreateOptionsMenu can be called
        // without the activity's own menu.
        Menu menu = new MenuBuilder(activity);
        guide.onCreateOptionsMenu(menu, activity.getMenuInflater());
        MenuItem search = menu.findItem(R.id.menu_action_search);
        // The item is expanded first, so its SearchView is active when the query is set.
        search.expandActionView();

        ((SearchView) search.getActionView()).setQuery("match", true);
        waitForFirstTitle(programmes, "Le Match");
        assertEquals(1, programmes.getAdapter().getItemCount());

        // Collapsing the search item clears the filter, so the three programmes return.
        search.collapseActionView();
        waitUntil(() -> programmes.getAdapter().getItemCount() == 3);
    }

    @Test
    public void tappingAProgrammeChangesTheTvToItsChannel() throws Exception {
        connection = TvConnection.connect("Living room TV");
        initEpg();
        showGuide();
        RecyclerView programmes = list(EpgLiveFragment.class);

        Screens.row(programmes, Screens.texts(programmes, R.id.name).indexOf("Le Match")).performClick();

        // Tapping a row only records a started ShortcutService in the shadow; Robolectric does not
        // run it, so the test builds the service from that intent and starts it by hand.
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(ShortcutService.class, started).create().startCommand(0, 1);
        // Four key lines are expected: a down and an up for each of the two keys.
        waitUntil(() -> connection.printed("key").size() == 4);
        // KEYCODE_TV 170, then channel 3 (KEYCODE_3 is 10)
        assertEquals(Arrays.asList("key 170 down", "key 170 up", "key 10 down", "key 10 up"), connection.printed("key"));
    }
}
