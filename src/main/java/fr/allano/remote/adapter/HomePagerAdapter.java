/*
 * Drives a two-page pager of EPG fragments, live at position 0 and this evening at position 1, and
 * supplies icons for the tab strip. It keeps its own list of the fragment instances the pager
 * really uses. It attaches the shared ChannelCallback to each of them, whether getItem created it
 * or the FragmentManager restored it.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;

import fr.allano.remote.R;
import fr.allano.remote.fragment.EpgBaseFragment;
import fr.allano.remote.fragment.EpgEveningFragment;
import fr.allano.remote.fragment.EpgLiveFragment;
import fr.allano.remote.fragment.epg.ChannelCallback;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider
{
    private int[] tabIcons = new int[]{R.drawable.ic_home, R.drawable.ic_subscriptions};
    private final Context context;

    /**
     * Holds the live fragment at each position. An entry stays null until the pager has
     * instantiated that page.
     */
    private final List<EpgBaseFragment> fragments = new ArrayList<>(2);

    private final ChannelCallback listener;

    public HomePagerAdapter(Context context, FragmentManager fm, ChannelCallback listener) {
        super(fm);
        this.context = context;
        this.listener = listener;

        fragments.add(null); // 1 position for fragment live
        fragments.add(null); // 1 position for fragment evening
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EpgBaseFragment fragment = (EpgBaseFragment) super.instantiateItem(container, position);
        // super.instantiateItem may hand back a fragment restored by the FragmentManager instead
        // of one from getItem, so the list records whichever instance is live.
        fragments.set(position, fragment);
        View v = fragment.getView();
        // getView is null until the fragment has created its view, and a restored fragment's view
        // is already in the pager.
        if(v != null && v.getParent() == null) {
            container.addView(v);
        }
        // Restored fragments never pass through getItem, so the listener is attached again here to
        // reach them too.
        fragment.setChannelClickListener(listener);

        return fragment;
    }

    /**
     * Returns the live list, not a copy, so callers see later updates and may find null entries.
     */
    public List<EpgBaseFragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        EpgBaseFragment fragment;
        switch (position) {
            case 0:
            {
                fragment = EpgLiveFragment.newInstance();
                fragment.setChannelClickListener(listener);
                break;
            }
            case 1:
            {
                fragment = EpgEveningFragment.newInstance();
                fragment.setChannelClickListener(listener);
                break;
            }
            default:
                // Only positions 0 and 1 exist, matching getCount.
                throw new IndexOutOfBoundsException(Integer.toString(position));
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.actual);
            case 1:
                return context.getString(R.string.tonight);
        }
        throw new IndexOutOfBoundsException(Integer.toString(position));
    }

    @Override
    public int getPageIconResId(int position) {
        // tabIcons has two entries, so a position above 1 throws ArrayIndexOutOfBoundsException.
        return tabIcons[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
