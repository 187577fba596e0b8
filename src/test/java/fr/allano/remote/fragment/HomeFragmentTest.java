/*
 * Checks HomeFragment, the first page of the video screen, against a local video API that the
 * VideoScreens.Api rule starts once for the whole class. Each test opens the page with
 * showVideoScreen and showPage and waits until the videos list has rows. It then reads the row
 * texts, taps a row and checks the key lines and watch intent a connected TV receives, or checks
 * the error toast shown when no service is set. One test swaps in an API that refuses the key and
 * checks the error view with an empty list.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.VideoScreens.recycler;
import static fr.allano.remote.fragment.VideoScreens.showPage;
import static fr.allano.remote.fragment.VideoScreens.played;
import static fr.allano.remote.fragment.VideoScreens.showVideoScreen;
import static fr.allano.remote.fragment.VideoScreens.tap;
import static fr.allano.remote.fragment.VideoScreens.texts;
import static fr.allano.remote.fragment.VideoScreens.waitUntil;
import static fr.allano.remote.fragment.VideoScreens.watchIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.service.TvConnection;
import standin.video.VideoApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeFragmentTest {

    @ClassRule
    public static final VideoScreens.Api API = new VideoScreens.Api();

    @Test
    public void listsTheMostPopularVideosOfTheRegion() throws Exception {
        HomeFragment home = showPage(showVideoScreen(), 0, HomeFragment.class);
        RecyclerView videos = recycler(home, R.id.videos_recycler);
        // The list fills asynchronously, so rows are read only once the adapter has some.
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);

        List<String> titles = texts(videos, R.id.name);
        assertEquals(12, titles.size());
        assertEquals(Arrays.asList("Le chat qui ouvre les portes", "Concert acoustique au Trianon",
                "Résumé : derby du week-end"), titles.subList(0, 3));
        assertFalse(titles.contains("Rooftop jazz trio"));
        assertEquals("Stade Direct", texts(videos, R.id.channel).get(0));
        assertEquals(View.VISIBLE, videos.getVisibility());
    }

    @Test
    public void showsTheErrorWhenTheApiRefusesTheKey() throws Exception {
        // A temporary copy of the data file with its key replaced; the API started on it refuses
        // the key the app sends.
        Path otherKey = Files.createTempFile("video-api", ".json");
        Files.writeString(otherKey, Files.readString(Paths.get(VideoScreens.DATA))
                .replace("standin-video-key-5d81c2", "another-key"));
        VideoApiStandIn api = VideoScreens.startApi(otherKey.toString());
        try {
            HomeFragment home = showPage(showVideoScreen(), 0, HomeFragment.class);
            View error = home.getView().findViewById(R.id.error);
            waitUntil(() -> error.getVisibility() == View.VISIBLE);

            // With the key refused, the list stays empty while the error view shows.
            assertEquals(0, recycler(home, R.id.videos_recycler).getAdapter().getItemCount());
        } finally {
            api.stop();
            Files.delete(otherKey);
            // Points youtube.rootUrl back at the class rule's API, so later tests in this class
            // reach that API again.
            System.setProperty("youtube.rootUrl", API.standIn.getRootUrl());
        }
    }

    @Test
    public void tappingAVideoPlaysItOnTheTv() throws Exception {
        TvConnection tv = TvConnection.connect("Living room TV");
        try {
            HomeFragment home = showPage(showVideoScreen(), 0, HomeFragment.class);
            RecyclerView videos = recycler(home, R.id.videos_recycler);
            waitUntil(() -> videos.getAdapter().getItemCount() > 0);

            // Row 1 is the second video; the expected watch intent carries its id.
            tap(videos, 1);

            // Key 4 is Android's KEYCODE_BACK, sent down and up before the watch intent.
            assertEquals(Arrays.asList("key 4 down", "key 4 up", watchIntent("vMusFR00001")), played(tv));
        } finally {
            tv.stop();
        }
    }

    @Test
    public void tappingAVideoWithoutTheTvShowsTheError() throws Exception {
        // With no service set, a tap cannot reach any TV and ends in the error toast.
        RemoteApplication.setService(null);
        HomeFragment home = showPage(showVideoScreen(), 0, HomeFragment.class);
        RecyclerView videos = recycler(home, R.id.videos_recycler);
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);

        tap(videos, 0);

        assertEquals(home.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
