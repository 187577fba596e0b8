/*
 * Tests the programme details view of the guide, with the box API server supplying what is on now.
 * showDetails hands EpgDetailsFragment one EpgChannel under the "epg" argument, opens it through
 * Screens, and returns its details pager. The tests then wait for the asynchronously filled views
 * before reading them. The pager test builds EpgDetailsPagerAdapter on a bare ViewPager instead,
 * to check that the page shown can be paused and resumed and which pages are kept.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.allano.remote.R;
import fr.allano.remote.adapter.EpgDetailsPagerAdapter;
import fr.allano.remote.database.EpgChannel;
import standin.bbox.BboxApiServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgDetailsFragmentTest {

    @Test
    public void detailsShowTheProgrammeThenItsSummaryCastAndOtherAirings() throws Exception {
        View page = showDetails("journal-midi", "Le Journal");
        // The summary arrives after the page shows, so the test waits for the view and for
        // non-empty text.
        waitUntil(() -> page.findViewById(R.id.description) != null
                && ((TextView) page.findViewById(R.id.description)).getText().length() > 0);
        TextView summary = page.findViewById(R.id.description);

        assertEquals("Le Journal", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Canal Un", ((TextView) page.findViewById(R.id.channel_name)).getText().toString());
        assertEquals("Les nouvelles du jour.", summary.getText().toString());
        RecyclerView cast = page.findViewById(R.id.character_recycler);
        assertEquals("Anne Martin", Screens.texts(cast, R.id.name).get(0));
        assertEquals("AM", Screens.texts(cast, R.id.initials).get(0));
        // One other airing, in full French date style: "<weekday> <day> <month> <year> à HHhMM"
        String airing = Screens.texts((RecyclerView) page.findViewById(R.id.reschedule_recycler), R.id.reschedule).get(0);
        // Only the shape is checked: text ending in a four-digit year, "à", then hours, an h, and
        // minutes, each as two digits.
        assertTrue(airing, airing.matches(".+ \\d{4} \u00e0 \\d{2}h\\d{2}"));
    }

    @Test
    public void aProgrammeNotOnNowKeepsToWhatTheGuideKnows() throws Exception {
        View page = showDetails("grand-film", "Le Grand Film");
        // A hidden progress bar marks loading as finished, even when nothing was filled in.
        waitUntil(() -> page.findViewById(R.id.progress) != null && page.findViewById(R.id.progress).getVisibility() == View.GONE);

        assertEquals("Le Grand Film", ((TextView) page.findViewById(R.id.name)).getText().toString());
        // A programme that is not the one on now gets no summary.
        assertEquals("", ((TextView) page.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aPagerOpenedOnItsSecondPageAddsAndRemovesPagesAndPausesThePageShown() throws Exception {
        BboxApiServer.shared();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set before setup(), so the activity's views are inflated with it.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        EpgDetailsPagerAdapter adapter = new EpgDetailsPagerAdapter(activity,
                Arrays.asList(programme("journal-midi", "Un"), programme("journal-midi", "Deux"), programme("journal-midi", "Trois")));
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(adapter);
        // Selecting page 1 before any layout makes the pager open on its second page.
        pager.setCurrentItem(1);
        activity.setContentView(pager);
        // Laid out here, so the page shown is paused before a summary comes: only the others show theirs.
        pager.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 600, 1000);
        adapter.pauseCurrentItem();
        waitUntil(() -> summary(pager, "Un").length() > 0 && summary(pager, "Trois").length() > 0);
        // Half a second and a looper idle give Deux's load time to arrive, so its empty summary
        // shows that the pause held it back, not that it was slow.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", summary(pager, "Deux"));

        adapter.resumeCurrentItem();
        // Resuming the shown page lets its summary in.
        waitUntil(() -> "Les nouvelles du jour.".equals(summary(pager, "Deux")));

        // On the third page the first is no longer kept.
        pager.setCurrentItem(2, false);
        // Moving to page 2 keeps only pages 1 and 2.
        assertEquals(2, pager.getChildCount());
    }

    /** The summary shown on the page of that title. */
    private static String summary(ViewPager pager, String title) {
        // Searches the pager's children for the page whose name shows the title, and fails with
        // that title if none is laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.name)).getText().toString())) {
                return ((TextView) page.findViewById(R.id.description)).getText().toString();
            }
        }
        throw new AssertionError(title);
    }

    /** A programme of channel 101, whose programme on now is the news. */
    private static EpgChannel programme(String label, String title) {
        // Every programme built here shares channel 101 and the given event id; only the title
        // tells the pages apart.
        EpgChannel programme = new EpgChannel();
        programme.setEventId(label);
        programme.setTitle(title);
        programme.setName("Canal Un");
        programme.setEpgChannelNumber(101);
        return programme;
    }

    /** Opens the details of a programme of channel 101. */
    private static View showDetails(String label, String title) throws Exception {
        BboxApiServer.shared();
        Bundle arguments = new Bundle();
        // The fragment reads its programme from this "epg" parcelable argument.
        arguments.putParcelable("epg", programme(label, title));
        EpgDetailsFragment details = new EpgDetailsFragment();
        details.setArguments(arguments);
        return Screens.show(details).findViewById(R.id.details_pager);
    }
}
