package fr.allano.remote.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.g;
import androidx.fragment.app.k;

import com.astuetz.PagerSlidingTabStrip;

import fr.allano.remote.R;
import fr.allano.remote.fragment.HomeFragment;
import fr.allano.remote.fragment.PlaylistFragment;
import fr.allano.remote.fragment.SubscriptionVideoFragment;
import fr.allano.remote.fragment.TrendingFragment;

/**
 * Four pages, one per entry in iconResIds. The icon order must match the position cases in a(int).
 */
public class MainPagerAdapter extends k implements PagerSlidingTabStrip.a_2 {

    private int[] iconResIds = {
            R.drawable.ic_home,
            R.drawable.ic_trending,
            R.drawable.ic_subscriptions,
            R.drawable.ic_playlist
    };

    public MainPagerAdapter(g fm) {
        super(fm);
    }

    @Override
    public Fragment a(int position) {
        // Positions 0 to 3 give home, trending, subscriptions and playlists. Any other value falls
        // back to home.
        switch (position) {
            case 0:
                return HomeFragment.newInstance();
            case 1:
                return TrendingFragment.newInstance();
            case 2:
                return SubscriptionVideoFragment.newInstance();
            case 3:
                return PlaylistFragment.newInstance();
            default:
                return HomeFragment.newInstance();
        }
    }

    @Override
    public int a_(int position) {
        return iconResIds[position];
    }

    /**
     * The count is the icon array's length, so adding a page needs both a new icon and a new case.
     */
    @Override
    public int b() {
        return iconResIds.length;
    }
}
