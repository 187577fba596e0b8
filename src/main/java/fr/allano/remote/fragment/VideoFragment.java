/*
 * Shows a tabbed video screen: a ViewPager backed by MainPagerAdapter is linked to a sliding tab
 * strip and opened on its first page, and each page selection reports a screen view to Analytics.
 * The first page's view is reported directly when the screen opens, and later selections report
 * through onPageSelected.
 */
package fr.allano.remote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.allano.remote.R;
import fr.allano.remote.adapter.MainPagerAdapter;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.Screen;
import fr.allano.remote.view.SlidingTabLayout;

public class VideoFragment extends Fragment
        implements ViewPager.OnPageChangeListener {

    private static final String logTag = "VideoFragment";

    private ViewPager pager;
    private SlidingTabLayout slidingTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        pager = view.findViewById(R.id.pager);
        slidingTabs = view.findViewById(R.id.sliding_tabs);

        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        // Keeps up to three pages on each side of the current page alive.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(this);
        slidingTabs.setViewPager(pager);

        // Both views are hidden here, then shown again by showPopularVideos, which also selects
        // page 0.
        pager.setVisibility(View.GONE);
        slidingTabs.setVisibility(View.GONE);

        showPopularVideos();

        return view;
    }

    private void showPopularVideos() {
        Analytics.getInstance(getActivity()).sendScreenView(Screen.VIDEO_POPULAR.name());
        // With false, the pager jumps to the page without the scroll animation.
        pager.setCurrentItem(0, false);

        slidingTabs.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No-op
    }

    @Override
    public void onPageSelected(int position) {
        // Positions 0 to 2 map to popular, trending and subscriptions; any other position reports
        // nothing.
        switch (position) {
            case 0:
                Analytics.getInstance(getActivity()).sendScreenView(Screen.VIDEO_POPULAR.name());
                break;

            case 1:
                Analytics.getInstance(getActivity()).sendScreenView(Screen.VIDEO_TRENDING.name());
                break;

            case 2:
                Analytics.getInstance(getActivity()).sendScreenView(Screen.VIDEO_SUBSCRIPTIONS.name());
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No-op
    }
}
