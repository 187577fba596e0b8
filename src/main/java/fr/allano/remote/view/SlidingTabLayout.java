/*
 * Builds one equal-width icon tab for each page of a ViewPager, switches pages on tap, and keeps
 * the tabs' selected state in step with the page shown through a page-change listener.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import fr.allano.remote.R;

/**
 * A row of icon tabs, one per page of a ViewPager whose adapter gives each page's icon: a tap
 * shows the page, and the tab of the page shown is marked.
 */
public class SlidingTabLayout extends LinearLayout {

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        // Existing tabs are removed first, so calling this again with a new adapter rebuilds the
        // row.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            // The adapter must implement IconTabProvider; any other adapter fails here with a
            // ClassCastException.
            tab.setImageResource(((PagerSlidingTabStrip.IconTabProvider) adapter).getPageIconResId(i));
            tab.setBackgroundResource(R.drawable.sliding_tab);
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            // A width of 0 with weight 1 splits the row evenly: three pages give each tab a third
            // of it.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        setGravity(Gravity.CENTER_VERTICAL);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The listener fires only on later page changes, so the current page is marked once here.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
