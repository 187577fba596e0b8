/*
 * Shows subscribed channels as thumbnails in a RecyclerView, with a selector view marking one
 * chosen row. Each row is inflated from item_video_subscription and forwards click and long click
 * to the shared listener. Binding loads the subscription's thumbnail, then shows or hides the
 * selector by comparing the row index with selectedPosition. setSelectedPosition only stores the
 * new index, so the marker moves only when affected rows are bound again.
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
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.ThumbnailDetails;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {

    private static final String TAG = SubscriptionAdapter.class.getSimpleName();

    /**
     * Stored by reference and read on every count and bind.
     */
    private List<Subscription> subscriptions;
    private Context context;
    private TrendingItemListener listener;
    /**
     * Starts at 0, so the first subscription is marked before any selection is made.
     */
    private int selectedPosition = 0;

    public SubscriptionAdapter(Context context, List<Subscription> subscriptions, TrendingItemListener listener) {
        this.subscriptions = subscriptions;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SubscriptionAdapter.SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return createSubscriptionViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionAdapter.SubscriptionViewHolder subscriptionViewHolder, int i) {
        bindSubscription(subscriptionViewHolder, i);
    }

    /**
     * Keeps the icon and selector views found at creation and reports taps to the listener.
     */
    public static class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView iconView;
        public View selectorView;

        private TrendingItemListener listener;

        public SubscriptionViewHolder(View itemView, final TrendingItemListener listener) {
            super(itemView);

            iconView = itemView.findViewById(R.id.icon);
            selectorView = itemView.findViewById(R.id.selector);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The index passed is the row's current layout position.
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            // Returning true consumes the long press, so onClick is not called after it.
            return true;
        }
    }

    public SubscriptionViewHolder createSubscriptionViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_subscription, viewGroup, false);
        return new SubscriptionViewHolder(view, listener);
    }

    public void bindSubscription(SubscriptionViewHolder viewHolder, int position) {
        Subscription subscription = subscriptions.get(position);
        SubscriptionSnippet subscriptionSnippet = subscription.getSnippet();
        ThumbnailDetails thumbnailDetails = subscriptionSnippet.getThumbnails();

        // The sadcloud placeholder is shown while a remote thumbnail loads. The fallback branch
        // below does not apply these options.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // The medium thumbnail is preferred, then the default one.
        if (thumbnailDetails != null && (thumbnailDetails.getMedium() != null || thumbnailDetails.getDefault() != null)) {
            if (thumbnailDetails.getMedium() != null) {
                // A new load into a recycled ImageView replaces any request still pending there.
                Glide.with(context)
                        .load(subscriptionSnippet
                                .getThumbnails()
                                .getMedium()
                                .getUrl())
                        .apply(requestOptions)
                        .into(viewHolder.iconView);
            } else if (thumbnailDetails.getDefault() != null) {
                Glide.with(context)
                        .load(subscriptionSnippet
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
                    .into(viewHolder.iconView);
        }

        // Both branches set visibility, because a recycled row may still show the marker from its
        // previous position. INVISIBLE keeps the selector's space, so the row's layout does not
        // change.
        if (position == selectedPosition) {
            viewHolder.selectorView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectorView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        // Rows already on screen keep their old marker until the adapter is notified and rebinds
        // them.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so an id names a position rather than a subscription.
        return position;
    }
}
