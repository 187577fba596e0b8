package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.VideoScreens.EMAIL;
import static fr.allano.remote.fragment.VideoScreens.TOKEN;
import static fr.allano.remote.fragment.VideoScreens.addAccount;
import static fr.allano.remote.fragment.VideoScreens.recycler;
import static fr.allano.remote.fragment.VideoScreens.showPage;
import static fr.allano.remote.fragment.VideoScreens.showVideoScreen;
import static fr.allano.remote.fragment.VideoScreens.tap;
import static fr.allano.remote.fragment.VideoScreens.texts;
import static fr.allano.remote.fragment.VideoScreens.waitUntil;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import fr.allano.remote.R;
import fr.allano.remote.helper.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistFragmentTest {

    @ClassRule
    public static final VideoScreens.Api API = new VideoScreens.Api();

    @Test
    public void listsTheAccountsPlaylistsAndAPlaylistsVideos() throws Exception {
        FragmentActivity activity = showVideoScreen();
        addAccount(activity, TOKEN);
        // Both the account token and its email are stored before the page is shown, so the
        // fragment has them when it first loads.
        AppPreferences.setAccountEmail(activity, EMAIL);
        // 3 is the page index that showPage opens to reach the playlist screen.
        PlaylistFragment playlists = showPage(activity, 3, PlaylistFragment.class);

        RecyclerView lists = recycler(playlists, R.id.playlist_recycler);
        RecyclerView videos = recycler(playlists, R.id.video_recycler);
        // Loading is asynchronous, so the wait holds until the first videos arrive before any row
        // text is read.
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("À cuisiner", "Soirées"), texts(lists, R.id.name));
        assertEquals(Arrays.asList("Le pain de campagne maison", "Tarte aux poireaux en 20 minutes"),
                texts(videos, R.id.name));

        tap(lists, 1);
        // Waiting for exactly 3 rows, not just any count, avoids reading the two videos of the
        // first playlist while they are still shown.
        waitUntil(() -> videos.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Concert acoustique au Trianon", "Tournoi de quartier, la finale",
                "Le chat qui ouvre les portes"), texts(videos, R.id.name));
    }
}
