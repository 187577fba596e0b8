/*
 * Lists search results in a RecyclerView using the shared item_video layout. Each row shows a
 * thumbnail, title, channel name and the result's age. Row creation binds click and long click to
 * the shared listener, and binding reads the SearchResult snippet at the given index. The publish
 * date is read without a null test, so each result bound here must carry one.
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
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.ThumbnailDetails;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.Date;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    private static final String TAG = SearchResultAdapter.class.getSimpleName();

    /**
     * Held by reference, so getItemCount and bindSearchResult read it afresh on each call.
     */
    private List<SearchResult> items;
    private Context context;
    private TrendingItemListener listener;

    public SearchResultAdapter(Context context, List<SearchResult> items, TrendingItemListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchResultAdapter.SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return createSearchResultViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultAdapter.SearchResultViewHolder searchResultViewHolder, int i) {
        bindSearchResult(searchResultViewHolder, i);
    }

    /**
     * Caches the four row views and reports taps with the row's layout position.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AvenirNextTextView channelView;
        AvenirNextTextView nameView;
        AvenirNextTextView infosView;
        ImageView iconView;

        private TrendingItemListener listener;

        public SearchResultViewHolder(View itemView, final TrendingItemListener listener) {
            super(itemView);

            channelView = itemView.findViewById(R.id.channel);
            nameView = itemView.findViewById(R.id.name);
            infosView = itemView.findViewById(R.id.infos);
            iconView = itemView.findViewById(R.id.icone);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the index in the current layout, which may lag the adapter's data while
            // updates are pending.
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            // Returning true consumes the long press, so it is not followed by a click.
            return true;
        }

    }

    /**
     * Inflates item_video unattached, because RecyclerView adds the row to the parent itself.
     */
    public SearchResultViewHolder createSearchResultViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, viewGroup, false);
        return new SearchResultViewHolder(view, listener);
    }

    public void bindSearchResult(SearchResultViewHolder viewHolder, int position) {
        SearchResult searchResult = items.get(position);
        SearchResultSnippet searchResultSnippet = searchResult.getSnippet();
        ThumbnailDetails thumbnailDetails = searchResultSnippet.getThumbnails();

        // The sadcloud placeholder stays visible until the thumbnail request finishes.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // Medium wins over default. The inner else can rely on default being non-null because the
        // outer test excludes both being missing.
        if (thumbnailDetails != null && (thumbnailDetails.getMedium() != null || thumbnailDetails.getDefault() != null)) {
            if (thumbnailDetails.getMedium() != null) {
                // Loading into a recycled ImageView replaces the request still pending on it.
                Glide.with(context)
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
        viewHolder.nameView.setText(searchResultSnippet.getTitle());
        viewHolder.channelView.setText(searchResultSnippet.getChannelTitle());

        // Whole hours since publishing, truncated: 30 hours 40 minutes gives 30.
        int hours = (int) ((new Date().getTime() - searchResultSnippet.getPublishedAt().getValue()) / (3600 * 1000));
        String time = null;

        // Anything under one hour counts whole minutes: 45m30 gives 45.
        if (hours == 0) {
            int minutes = (int) ((new Date().getTime() - searchResultSnippet.getPublishedAt().getValue()) / (60 * 1000));
            // The minute count chooses the plural form and also fills its placeholder.
            time = context.getResources().getQuantityString(R.plurals.min_ago, minutes, minutes);
        } else {
            if (hours >= 24) {
                // Twenty-four hours or more becomes whole days: 30 hours gives 1 day, and 71 hours
                // gives 2.
                hours = hours / 24;
                time = context.getResources().getQuantityString(R.plurals.day_ago, hours, hours);
            } else {
                // One to 23 hours is shown in hours.
                time = context.getResources().getQuantityString(R.plurals.hour_ago, hours, hours);
            }
        }
        // Every path sets the text, so a recycled row never keeps an older age.
        viewHolder.infosView.setText(time);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes and move with the position, not with the result.
        return position;
    }
}
