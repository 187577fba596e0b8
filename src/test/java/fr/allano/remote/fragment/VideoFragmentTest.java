/*
 * Robolectric tests of the video screen's pager and its sliding tab strip, checking that tab and
 * page move together. They also check that the screen shows its pages again once another fragment
 * has replaced it.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.VideoScreens.showVideoScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.allano.remote.R;
import fr.allano.remote.view.SlidingTabLayout;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoFragmentTest {

    @ClassRule
    public static final VideoScreens.Api API = new VideoScreens.Api();

    @Test
    public void showsFourIconTabsThatFollowThePager() {
        FragmentActivity activity = showVideoScreen();
        ViewPager pager = activity.findViewById(R.id.pager);
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);

        // Four tab views, one per page, with the first selected while the pager is at 0.
        assertEquals(4, tabs.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(0).isSelected());

        tabs.getChildAt(3).performClick();
        // The main looper is drained so that the page change and the tab selection it causes are
        // applied before the checks.
        VideoScreens.idle();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(3).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // The other way round: moving the pager directly must move the selection to tab 1.
        pager.setCurrentItem(1);
        VideoScreens.idle();
        assertTrue(tabs.getChildAt(1).isSelected());
    }

    /** The screen is made anew each time the drawer shows it; its pages show in the new pager. */
    @Test
    public void showsItsPagesAgainAfterAnotherScreen() {
        FragmentActivity activity = showVideoScreen();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).commitNow();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new VideoFragment()).commitNow();
        VideoScreens.idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        // The home page's view must sit in the pager of the new screen, and assertSame fails if it
        // hangs under any other parent.
        assertSame(pager, VideoScreens.showPage(activity, 0, HomeFragment.class).getView().getParent());
    }
}
