/*
 * Displays a list of video categories as selectable title chips in a RecyclerView and reports taps
 * back through a listener. RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * delegate to inflateViewHolder and bindItem. Each view holder wires its click handlers to the
 * listener passed to the adapter. Selection is only visual: setSelectedPosition stores an index
 * that bindItem compares with each position to choose the highlighted or normal style.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategorySnippet;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class TrendingAdapter
    extends RecyclerView.Adapter {

  private TrendingItemListener listener;
  private List<VideoCategory> videoCategories;
  private Context context;
  /**
   * -1 means no row is highlighted, since no adapter position is negative.
   */
  private int selectedPosition = -1;

  @Override public void onBindViewHolder(
      RecyclerView.ViewHolder holder,
      int position) {
    // The cast holds because inflateViewHolder only ever creates TrendingViewHolder instances.
    bindItem((TrendingViewHolder) holder, position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(
      ViewGroup parent,
      int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  public TrendingAdapter(
      Context context,
      List<VideoCategory> videoCategories,
      TrendingItemListener listener) {
    this.videoCategories = videoCategories;
    this.listener = listener;
    this.context = context;
  }

  public TrendingViewHolder inflateViewHolder(
      ViewGroup parent,
      int viewType) {

    // attachToRoot is false because RecyclerView attaches the item view itself.
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_trending, parent, false);

    return new TrendingViewHolder(view, listener);
  }

  public void bindItem(
      TrendingViewHolder holder,
      int position) {

    VideoCategory videoCategory = videoCategories.get(position);
    VideoCategorySnippet videoCategorySnippet = videoCategory.getSnippet();
    // A null snippet leaves the title text untouched; only the styling below is applied.
    if (videoCategorySnippet != null) {
      holder.titleView.setText(videoCategorySnippet.getTitle());
    }

    // Both branches set text color and background, so a recycled view does not keep the highlight
    // from its previous position.
    if (selectedPosition == position) {
      holder.titleView.setTextColor(
          context.getResources()
              .getColor(android.R.color.white));
      holder.titleView.setBackground(
          context.getResources()
              .getDrawable(R.drawable.trending_selected));
    } else {
      holder.titleView.setTextColor(
          context.getResources()
              .getColor(R.color.playlist));
      holder.titleView.setBackground(
          context.getResources()
              .getDrawable(R.drawable.trending));
    }
  }

  @Override public int getItemCount() {
    return videoCategories.size();
  }

  /**
   * Does not notify the adapter; the caller must refresh the affected rows before the new
   * highlight appears.
   */
  public void setSelectedPosition(int position) {
    this.selectedPosition = position;
  }

  // Holds the title view and forwards clicks to the listener
  public static class TrendingViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {

    private TrendingItemListener listener;
    AvenirNextTextView titleView;

    public TrendingViewHolder(
        View itemView,
        TrendingItemListener listener) {
      super(itemView);

      titleView = itemView.findViewById(R.id.trending);
      this.listener = listener;

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
    }

    @Override public void onClick(View view) {
      // getLayoutPosition is the position as currently drawn, which can differ from the adapter
      // position while updates are pending.
      listener.onItemClick(view, getLayoutPosition());
    }

    @Override public boolean onLongClick(View view) {
      listener.onItemLongClick(view);
      // Returning true consumes the long press, so no click is delivered after it.
      return true;
    }
  }
}
