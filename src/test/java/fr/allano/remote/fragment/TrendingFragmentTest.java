/*
 * Robolectric tests of the trending page, position 1 of the video screen's pager, run against the
 * local video API server started for the class. The page lists the categories of the device's
 * region and the videos of the selected category. The selection starts at the first category and
 * changes on a tap, and the filter button opens and closes the list. Each test waits on the lists
 * with waitUntil while the requests run in the background.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.VideoScreens.played;
import static fr.allano.remote.fragment.VideoScreens.recycler;
import static fr.allano.remote.fragment.VideoScreens.showPage;
import static fr.allano.remote.fragment.VideoScreens.showVideoScreen;
import static fr.allano.remote.fragment.VideoScreens.tap;
import static fr.allano.remote.fragment.VideoScreens.texts;
import static fr.allano.remote.fragment.VideoScreens.waitUntil;
import static fr.allano.remote.fragment.VideoScreens.watchIntent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import fr.allano.remote.R;
import fr.allano.remote.service.TvConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrendingFragmentTest {

    /**
     * One server for all tests of the class, started before the first and stopped after the last.
     */
    @ClassRule
    public static final VideoScreens.Api API = new VideoScreens.Api();

    /** Assignable categories only, without id 25, sorted by title; the first one's videos. */
    @Test
    public void listsTheRegionsCategoriesAndTheVideosOfTheOneTapped() throws Exception {
        TrendingFragment trending = showPage(showVideoScreen(), 1, TrendingFragment.class);
        RecyclerView categories = recycler(trending, R.id.category_recycler);
        RecyclerView videos = recycler(trending, R.id.videos_recycler);
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);

        assertEquals(Arrays.asList("Animaux", "Film et animation", "Jeux vidéo", "Musique", "Sport",
                "Vie pratique et style"), texts(categories, R.id.trending));
        assertEquals(Arrays.asList("Le chat qui ouvre les portes", "Hérissons au jardin"), texts(videos, R.id.name));

        // In the title order asserted above, position 3 is "Musique", so the videos switch to that
        // category's.
        tap(categories, 3);
        // Waits for a title of the tapped category rather than for any rows, which the first
        // category already filled.
        waitUntil(() -> texts(videos, R.id.name).contains("Session piano du dimanche"));
        assertEquals(Arrays.asList("Concert acoustique au Trianon", "Session piano du dimanche"), texts(videos, R.id.name));
    }

    /** A region whose only category is the one left out (Belgium here) shows the error text. */
    @Test
    public void aRegionWithNoCategoryToShowShowsTheError() throws Exception {
        FragmentActivity activity = showVideoScreen();
        // The region changes after showVideoScreen has built the screen for France, so the screen
        // is replaced by a new VideoFragment made after the change.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("be");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new VideoFragment()).commitNow();
        TrendingFragment trending = showPage(activity, 1, TrendingFragment.class);
        View error = trending.getView().findViewById(R.id.error);

        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // Alongside the error, the category list is empty.
        assertEquals(0, recycler(trending, R.id.category_recycler).getAdapter().getItemCount());
    }

    @Test
    public void filterButtonOpensAndClosesTheCategories() throws Exception {
        TrendingFragment trending = showPage(showVideoScreen(), 1, TrendingFragment.class);
        RecyclerView videos = recycler(trending, R.id.videos_recycler);
        TextView label = trending.getView().findViewById(R.id.filter_txt);
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);
        // Before any click, the label names the selected category, the first in title order.
        assertEquals("Animaux", label.getText().toString());

        trending.getView().findViewById(R.id.filter_btn).performClick();
        // One click switches the label to the filter string, and a second click restores the
        // category name.
        assertEquals(trending.getString(R.string.filter), label.getText().toString());

        trending.getView().findViewById(R.id.filter_btn).performClick();
        assertEquals("Animaux", label.getText().toString());
    }

    @Test
    public void tappingAVideoPlaysItOnTheTv() throws Exception {
        TvConnection tv = TvConnection.connect("Living room TV");
        try {
            TrendingFragment trending = showPage(showVideoScreen(), 1, TrendingFragment.class);
            RecyclerView videos = recycler(trending, R.id.videos_recycler);
            waitUntil(() -> videos.getAdapter().getItemCount() > 0);

            // Position 1 is the second video of the first category, whose id the expected intent
            // carries.
            tap(videos, 1);

            assertEquals(Arrays.asList("key 4 down", "key 4 up", watchIntent("vAniFR00012")), played(tv));
        } finally {
            tv.stop();
        }
    }
}
