/*
 * Shows one programme, taken from the "epg" argument, as the only page of a pager. The fragment's
 * resume, pause and view teardown are forwarded to the adapter's current item.
 */
package fr.allano.remote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.allano.remote.R;
import fr.allano.remote.adapter.EpgDetailsPagerAdapter;
import fr.allano.remote.database.EpgChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of the programme given under argument "epg", laid over the screen that opened it.
 */
public class EpgDetailsFragment extends Fragment {

    private EpgDetailsPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_epg_details, container, false);

        List<EpgChannel> programs = new ArrayList<>();
        // The "epg" argument must be set, because the pager holds exactly this one programme.
        programs.add(getArguments().getParcelable("epg"));
        adapter = new EpgDetailsPagerAdapter(getActivity(), programs);
        pager.setAdapter(adapter);

        return pager;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumeCurrentItem();
    }

    @Override
    public void onPause() {
        // The item is paused before the superclass pause, and released in onDestroyView before the
        // view is torn down, so it stops while its views still exist.
        adapter.pauseCurrentItem();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        adapter.releaseCurrentItem();
        super.onDestroyView();
    }
}
