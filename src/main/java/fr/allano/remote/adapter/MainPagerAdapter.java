/*
 * Supplies the main pager's four tabs. getItem builds a new fragment for each position through
 * that fragment's newInstance factory. getPageIconResId gives PagerSlidingTabStrip an icon to show
 * on each tab instead of a title. getCount comes from the icon array, so the array's length alone
 * sets how many pages exist.
 */
package fr.allano.remote.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;

import fr.allano.remote.R;
import fr.allano.remote.fragment.HomeFragment;
import fr.allano.remote.fragment.PlaylistFragment;
import fr.allano.remote.fragment.SubscriptionVideoFragment;
import fr.allano.remote.fragment.TrendingFragment;

/**
 * Four pages, one per entry in iconResIds. The icon order must match the position cases in getItem(int).
 */
public class MainPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    /**
     * Indexed by page position. Adding an entry raises getCount, so getItem then needs a matching
     * case.
     */
    private int[] iconResIds = {
            R.drawable.ic_home,
            R.drawable.ic_trending,
            R.drawable.ic_subscriptions,
            R.drawable.ic_playlist
    };

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return HomeFragment.newInstance();
            case 1:
                return TrendingFragment.newInstance();
            case 2:
                return SubscriptionVideoFragment.newInstance();
            case 3:
                return PlaylistFragment.newInstance();
            // Any other position yields the home page, so this method never returns null.
            default:
                return HomeFragment.newInstance();
        }
    }

    @Override
    public int getPageIconResId(int position) {
        return iconResIds[position];
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }
}
