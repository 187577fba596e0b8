package fr.allano.remote.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.allano.remote.R;
import fr.allano.remote.adapter.HomePagerAdapter;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.fragment.epg.ChannelCallback;

/**
 * Programme guide: the "actual" and "tonight" pages, a text filter in the action bar, and the
 * channel change when a programme is tapped.
 */
public class EpgPagerFragment extends Fragment implements ChannelCallback {

    private HomePagerAdapter pagerAdapter;

    /**
     * Text filter of the search field or of a VIEW intent; pages created later start with it.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_epg_pager, container, false);
        pagerAdapter = new HomePagerAdapter(getActivity(), getChildFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        return pager;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        ((EpgBaseFragment) childFragment).textFilter = query;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fragment_epg_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                filter(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                filter(null);
                return true;
            }
        });
    }

    /**
     * A VIEW intent filters the guide by the last segment of its data: a channel number or a title.
     */
    public void handleIntent(Intent intent) {
        Uri data = intent.getData();
        filter(data != null ? data.getLastPathSegment() : null);
    }

    /**
     * Filters both pages by the text, or clears their filters when it is empty. Pages without a
     * view yet take it when they are attached.
     */
    private void filter(String text) {
        query = TextUtils.isEmpty(text) ? null : text;
        if (pagerAdapter == null) {
            return;
        }
        for (EpgBaseFragment page : pagerAdapter.getFragments()) {
            if (page != null && page.getView() != null) {
                if (query == null) {
                    page.clearFilter();
                    page.setFilterVisible(true);
                } else {
                    page.setFilterVisible(false);
                    page.filterByText(query);
                }
            }
        }
    }

    /**
     * Tapping a programme changes the TV to its channel.
     */
    @Override
    public void onChannel(EpgChannel channel) {
        ChannelListFragment.changeChannel(getActivity(), channel.getPositionId(), RemoteEvent.CHANNELS_EPG);
    }
}
