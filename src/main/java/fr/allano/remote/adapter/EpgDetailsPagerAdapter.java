package fr.allano.remote.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import fr.allano.remote.R;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.view.EpgItemDetailView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager with one detail view per EPG channel, inflated when the pager asks for that position.
 */
public class EpgDetailsPagerAdapter extends PagerAdapter {

  private final List<EpgChannel> epgChannels;
  private final List<EpgItemDetailView> detailViews;
  private final LayoutInflater inflater;
  /** Position of the page showing, which the pager sets. */
  private int currentPosition;

  public EpgDetailsPagerAdapter(Activity activity, List<EpgChannel> epgChannels) {
    this.epgChannels = epgChannels;

    // The list is pre-filled with nulls so that set(position) works for any position, in whatever
    // order pages are created.
    int initialCapacity = epgChannels.size();
    detailViews = new ArrayList<>(initialCapacity);
    for (int i = 0; i < initialCapacity; ++i) {
      detailViews.add(null);
    }

    this.inflater = activity.getLayoutInflater();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    EpgItemDetailView detailView = (EpgItemDetailView) inflater.inflate(R.layout.item_epg_details, container, false);
    detailView.setEpg(epgChannels.get(position));

    detailViews.set(position, detailView);
    container.addView(detailView);

    return detailView;
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    return view == o;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getItemPosition(Object object) {
    // Views this adapter created keep their index. Anything else returns POSITION_NONE, which lets
    // the pager drop it on a data change.
    int pos = detailViews.indexOf(object);
    return pos < 0 ? POSITION_NONE : pos;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return super.getPageTitle(position);
  }

  @Override
  public int getCount() {
    return epgChannels.size();
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    currentPosition = position;
  }

  /**
   * Acts only on the view of the page showing. Does nothing if the list is empty or that view has
   * not been created.
   */
  public void pauseCurrentItem() {
    if (detailViews.isEmpty()) {
      return;
    }

    EpgItemDetailView detailView = detailViews.get(currentPosition);
    if (detailView != null) {
      detailView.pause();
    }
  }

  /**
   * Acts only on the view of the page showing. Does nothing if the list is empty or that view does
   * not exist yet.
   */
  public void resumeCurrentItem() {
    if (detailViews.isEmpty()) {
      return;
    }

    EpgItemDetailView detailView = detailViews.get(currentPosition);
    if (detailView != null) {
      detailView.resume();
    }
  }

  /**
   * Acts only on the view of the page showing. Does nothing if the list is empty or that view does
   * not exist yet.
   */
  public void releaseCurrentItem() {
    if (detailViews.isEmpty()) {
      return;
    }

    EpgItemDetailView detailView = detailViews.get(currentPosition);
    if (detailView != null) {
      detailView.release();
    }
  }
}
