package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.bboxapi.BboxApiBase;
import fr.allano.remote.R;
import fr.allano.remote.database.Channel;
import fr.allano.remote.database.EpgProgram;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.service.TvConnection;
import standin.bbox.BboxApiServer;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecommendationFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String apiUrl;
    private TvConnection connection;

    @Before
    public void setUp() throws Exception {
        apiUrl = BboxApiServer.shared().url();
        // Room rejects queries on the main thread by default, so the clearing runs on a worker
        // thread and get() blocks until it has finished.
        Executors.newSingleThreadExecutor().submit(() -> RemoteDatabase.getInstance(context).clearAllTables()).get();
    }

    @After
    public void tearDown() {
        // Restores the recorded URL even after a test has changed it, as
        // anUnreachableApiShowsTheErrorText does.
        System.setProperty(BboxApiBase.URL_PROPERTY, apiUrl);
        if (connection != null) {
            connection.stop();
        }
    }

    private TextView errorText(AppCompatActivity activity) throws InterruptedException {
        // The error view becomes visible only after the asynchronous load fails or comes back
        // empty, so the wait comes before any read.
        TextView error = activity.findViewById(R.id.error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        return error;
    }

    /** The stand-in recommends the film on now to "usertest"; here it airs on arcadyan 3 and 1 and Freebox 8. */
    private void saveFilmOnThreeChannels() throws Exception {
        // now is taken once so that the programme spans it: it started 1_800_000 ms (30 minutes)
        // ago and ends 3_600_000 ms (one hour) from now.
        long now = System.currentTimeMillis();
        Executors.newSingleThreadExecutor().submit(() -> {
            RemoteDatabase db = RemoteDatabase.getInstance(context);
            db.channelDao().insert(Arrays.asList(
                    new Channel(1, 3, 103, null, "Trois", null, "arcadyan"),
                    new Channel(2, 1, 101, null, "Un", null, "arcadyan"),
                    new Channel(3, 8, 108, null, "Huit", null, "freebox")));
            // The same event is inserted once for each channel id from 1 to 3, matching the three
            // channels above.
            for (int channelId = 1; channelId <= 3; channelId++) {
                db.epgDao().insert(Arrays.asList(new EpgProgram("ev-108-1", "film-apres-midi", "Le Film", null, "Film", "Cin\u00e9ma",
                        new Date(now - 1_800_000L), new Date(now + 3_600_000L), 90, channelId)));
            }
        }).get();
    }

    private RecyclerView showRecommendations(AppCompatActivity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recomendation_recycler);
        // Checking both visibility and count avoids reading rows while the list is still hidden or
        // only partly filled.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void recommendedProgrammesAreListedByChannelAndATapOpensTheirDetails() throws Exception {
        saveFilmOnThreeChannels();

        AppCompatActivity activity = Screens.show(new RecommendationFragment());
        // Three channels carry the film but two rows are expected, the freebox channel being left
        // out when no box is connected. They are expected as "Un" then "Trois", although "Trois"
        // was inserted first.
        RecyclerView list = showRecommendations(activity, 2);
        assertEquals(Arrays.asList("Un", "Trois"), Screens.texts(list, R.id.channel_name));

        Screens.row(list, 1).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EpgDetailsFragment);
        // The details fragment receives the tapped channel as its "epg" parcelable argument, so
        // the channel's name shows which row was opened.
        EpgChannel shown = activity.getSupportFragmentManager().findFragmentById(R.id.content).getArguments().getParcelable("epg");
        assertEquals("Trois", shown.getName());
    }

    @Test
    public void refreshReloadsTheRecommendations() throws Exception {
        saveFilmOnThreeChannels();
        RecommendationFragment recommendations = new RecommendationFragment();
        RecyclerView list = showRecommendations(Screens.show(recommendations), 2);
        // Adds "Deux" with the same event after the list is already shown, so it can only appear
        // if refresh loads the data again.
        Executors.newSingleThreadExecutor().submit(() -> {
            RemoteDatabase db = RemoteDatabase.getInstance(context);
            db.channelDao().insert(Arrays.asList(new Channel(4, 2, 102, null, "Deux", null, "arcadyan")));
            db.epgDao().insert(Arrays.asList(new EpgProgram("ev-108-1", "film-apres-midi", "Le Film", null, "Film", "Cin\u00e9ma",
                    new Date(), new Date(System.currentTimeMillis() + 3_600_000L), 60, 4)));
        }).get();

        // A MenuBuilder lets the test build the options menu without a toolbar and pass the
        // refresh item straight to the fragment.
        Menu menu = new MenuBuilder(context);
        recommendations.onCreateOptionsMenu(menu, new MenuInflater(context));
        recommendations.onOptionsItemSelected(menu.findItem(R.id.menu_action_refresh));

        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 3);
        // After the reload, "Deux" is expected between the two earlier rows.
        assertEquals(Arrays.asList("Un", "Deux", "Trois"), Screens.texts(list, R.id.channel_name));
    }

    @Test
    public void aFreeboxGetsTheRecommendationsOnItsOwnChannels() throws Exception {
        // With a Freebox connected, only the freebox channel "Huit" is expected, out of the same
        // three seeded channels.
        connection = TvConnection.connect("Freebox Player");
        saveFilmOnThreeChannels();

        RecyclerView list = showRecommendations(Screens.show(new RecommendationFragment()), 1);
        assertEquals(Arrays.asList("Huit"), Screens.texts(list, R.id.channel_name));
    }

    @Test
    public void noRecommendationShowsItsText() throws Exception {
        // A Bbox Miami sends its hashed address, which the stand-in knows no user by.
        connection = TvConnection.connect("Bbox Miami");

        assertEquals(context.getString(R.string.no_reco), errorText(Screens.show(new RecommendationFragment())).getText().toString());
    }

    @Test
    public void anUnreachableApiShowsTheErrorText() throws Exception {
        // Points the API at port 1 on loopback, which is expected to refuse the connection, so the
        // load fails with the generic error text.
        System.setProperty(BboxApiBase.URL_PROPERTY, "http://127.0.0.1:1");

        assertEquals(context.getString(R.string.error), errorText(Screens.show(new RecommendationFragment())).getText().toString());
    }
}
