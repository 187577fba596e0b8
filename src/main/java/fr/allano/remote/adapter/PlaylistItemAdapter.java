/*
 * Shows the videos of a playlist in a RecyclerView. Each row has a thumbnail, title, channel name
 * and how long ago the item was published. Rows use the same item_video layout as the other video
 * lists. Creation wires each row's click and long click to the shared listener, and binding fills
 * the fields from the PlaylistItem snippet at that index.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.ThumbnailDetails;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextItalicTextView;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.Date;
import java.util.List;

public class PlaylistItemAdapter extends RecyclerView.Adapter<PlaylistItemAdapter.PlaylistItemViewHolder>{

    private static final String TAG = PlaylistItemAdapter.class.getSimpleName();

    /**
     * Read live on each count and bind, so the caller's list must not shrink without a notify, or
     * get(position) can go out of range.
     */
    private List<PlaylistItem> items;
    private Context context;
    private TrendingItemListener listener;

    public PlaylistItemAdapter(Context context, List<PlaylistItem> items, TrendingItemListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlaylistItemAdapter.PlaylistItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return createPlaylistItemViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistItemAdapter.PlaylistItemViewHolder playlistItemViewHolder, int i) {
        bindPlaylistItem(playlistItemViewHolder, i);
    }

    /**
     * Caches the five row views once per inflated layout and forwards taps to the listener.
     */
    public static class PlaylistItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AvenirNextTextView channelView;
        AvenirNextTextView nameView;
        AvenirNextTextView infosView;
        AvenirNextItalicTextView durationView;
        ImageView iconView;

        private TrendingItemListener listener;

        public PlaylistItemViewHolder(View itemView, final TrendingItemListener listener) {
            super(itemView);

            channelView = itemView.findViewById(R.id.channel);
            nameView = itemView.findViewById(R.id.name);
            infosView = itemView.findViewById(R.id.infos);
            durationView = itemView.findViewById(R.id.duration);
            iconView = itemView.findViewById(R.id.icone);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the row's current layout position, not an item id.
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            // Returning true marks the long press as handled, so no click fires after it.
            return true;
        }

    }

    /**
     * Inflates item_video without attaching it, since RecyclerView adds the row itself.
     */
    public PlaylistItemViewHolder createPlaylistItemViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, viewGroup, false);
        return new PlaylistItemViewHolder(view, listener);
    }

    public void bindPlaylistItem(PlaylistItemViewHolder viewHolder, int position) {
        PlaylistItem playlistItem = items.get(position);
        PlaylistItemSnippet playlistItemSnippet = playlistItem.getSnippet();
        ThumbnailDetails thumbnailDetails = playlistItemSnippet.getThumbnails();

        // The sadcloud placeholder covers the image while a remote thumbnail loads.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // Medium is preferred over default. When only default is present, the else branch uses it
        // without a test, because the outer condition has already ruled out both being null.
        if (thumbnailDetails != null && (thumbnailDetails.getMedium() != null || thumbnailDetails.getDefault() != null)) {
            if (thumbnailDetails.getMedium() != null) {
                // Starting a load into a recycled ImageView replaces any request still pending on
                // it, so an older row's thumbnail does not land here.
                Glide.with(context)
                        .asDrawable()
                        .load(thumbnailDetails.getMedium()
                                .getUrl())
                        .apply(requestOptions)
                        .into(viewHolder.iconView);
            } else {
                Glide.with(context)
                        .asDrawable()
                        .load(thumbnailDetails
                                .getDefault()
                                .getUrl())
                        .apply(requestOptions)
                        .into(viewHolder.iconView);
            }
        } else {
            // With neither of those thumbnails, the sadcloud drawable is loaded directly.
            Glide.with(context)
                    .asDrawable()
                    .load(R.drawable.ic_bg_sadcloud)
                    .apply(requestOptions)
                    .into(viewHolder.iconView);
        }
        viewHolder.nameView.setText(playlistItemSnippet.getTitle());
        viewHolder.channelView.setText(playlistItemSnippet.getChannelTitle());

        // The info text is the age when a publish date exists. Otherwise it is cleared.
        if (playlistItemSnippet.getPublishedAt() != null) {
            // Elapsed milliseconds are divided by 3,600,000 and truncated, so 5 hours 59 minutes
            // gives 5.
            int hours = (int) ((new Date().getTime() - playlistItemSnippet.getPublishedAt().getValue()) / (3600 * 1000));
            String time = null;

            // Anything under one hour counts whole minutes: 45m30 gives 45.
            if (hours == 0) {
                int minutes = (int) ((new Date().getTime() - playlistItemSnippet.getPublishedAt().getValue()) / (60 * 1000));
                // The count picks the plural form and is also passed as the format argument.
                time = context.getResources().getQuantityString(R.plurals.min_ago, minutes, minutes);
            } else {
                // Days are whole hours divided by 24 and truncated: 50 hours gives 2 days.
                if (hours >= 24) {
                    hours = hours / 24;
                    time = context.getResources().getQuantityString(R.plurals.day_ago, hours, hours);
                } else {
                    time = context.getResources().getQuantityString(R.plurals.hour_ago, hours, hours);
                }
            }
            viewHolder.infosView.setText(time);
        } else {
            // Clearing matters because a recycled row may still show an earlier item's age.
            viewHolder.infosView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they follow the position, not the item.
        return position;
    }
}
