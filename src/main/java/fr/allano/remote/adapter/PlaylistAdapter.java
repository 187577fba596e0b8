/*
 * Shows YouTube playlists in a RecyclerView, each row with the playlist title and a thumbnail, and
 * one row highlighted as selected. onCreateViewHolder inflates the row and wires its click and
 * long click to the shared listener. onBindViewHolder fills the row from the playlist at that
 * index. The highlight comes from selectedPosition: setSelectedPosition changes it and
 * bindPlaylist compares against it on each bind, so a new selection shows only on rows bound after
 * the change.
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
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.ThumbnailDetails;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private static final String TAG = PlaylistAdapter.class.getSimpleName();

    /**
     * Held by reference, so getItemCount and bindPlaylist see whatever the caller's list holds
     * when they run.
     */
    private List<Playlist> playlists;
    /**
     * Used for Glide loads and for resource colors and drawables. Inflation uses the parent's own
     * context instead.
     */
    private Context context;
    private TrendingItemListener listener;
    /**
     * Starts at 0, so the first row is highlighted until another index is set.
     */
    private int selectedPosition = 0;

    public PlaylistAdapter(Context context, List<Playlist> playlists, TrendingItemListener listener) {
        this.playlists = playlists;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return createPlaylistViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistAdapter.PlaylistViewHolder playlistViewHolder, int i) {
        bindPlaylist(playlistViewHolder, i);
    }

    /**
     * Holds the title and icon views found once at creation, and forwards taps to the listener the
     * adapter passes in.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public AvenirNextTextView nameView;
        public ImageView iconView;

        private TrendingItemListener listener;

        public PlaylistViewHolder(View itemView, final TrendingItemListener listener) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.icon);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the row's position in the current layout, which can differ from its adapter
            // position while updates are pending.
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_playlist, viewGroup, false);
        return new PlaylistViewHolder(view, listener);
    }

    public void bindPlaylist(PlaylistViewHolder viewHolder, int position) {
        Playlist playlist = playlists.get(position);
        ThumbnailDetails thumbnailDetails = playlist.getSnippet().getThumbnails();
        viewHolder.nameView.setText(playlist.getSnippet().getTitle());

        // The sadcloud placeholder shows while a remote thumbnail URL loads.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // The medium thumbnail is preferred, then the default one.
        if (thumbnailDetails != null && (thumbnailDetails.getMedium() != null || thumbnailDetails.getDefault() != null)) {
            if (thumbnailDetails.getMedium() != null) {
                Glide.with(context)
                        .load(playlist.getSnippet()
                                .getThumbnails()
                                .getMedium()
                                .getUrl())
                        .apply(requestOptions)
                        .into(viewHolder.iconView);
            } else if (thumbnailDetails.getDefault() != null) {
                Glide.with(context)
                        .load(playlist.getSnippet()
                                .getThumbnails()
                                .getDefault()
                                .getUrl())
                        .apply(requestOptions)
                        .into(viewHolder.iconView);
            }

        } else {
            // With neither of those thumbnails, the sadcloud drawable is loaded directly.
            Glide.with(context)
                    .load(R.drawable.ic_bg_sadcloud)
                    .apply(requestOptions)
                    .into(viewHolder.iconView);
        }

        // Each bind sets both the text color and the background, since a recycled view may still
        // carry the selected style from an earlier row.
        if (selectedPosition == position) {
            viewHolder.nameView.setTextColor(context.getResources().getColor(android.R.color.white));
            viewHolder.nameView.setBackground(context.getResources().getDrawable(R.drawable.playlist_selected));
        } else {
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.playlist));
            viewHolder.nameView.setBackground(context.getResources().getDrawable(R.drawable.playlist));
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Ids are just row indexes, so an id follows the position rather than the playlist.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
