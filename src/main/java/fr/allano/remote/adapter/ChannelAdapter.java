/*
 * Shows TV channels in a RecyclerView as a numbered name and a logo, and marks as selected the row
 * whose channel number equals selectedChannelId. Taps and long presses go to the
 * TrendingItemListener given at construction, and a tap carries the row's layout position.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.database.Channel;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private static final String TAG = "ChannelAdapter";
    private List<Channel> channels;
    private Context context;
    private TrendingItemListener listener;
    /**
     * Compared with each channel's number in onBindViewHolder. At -1, only a channel numbered -1
     * would show as selected.
     */
    private int selectedChannelId = -1;

    public ChannelAdapter(Context ctx, List<Channel> channels, TrendingItemListener listener) {
        this.channels = channels;
        this.listener = listener;
        this.context = ctx;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View channelView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(channelView, listener);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        // Example: channel 5 named "Info" shows as "5 - Info".
        holder.nameView.setText(String.format(Locale.FRENCH, "%d - %s", channel.getNumber(), channel.getName()));

        // Built on each bind, so the placeholder drawable shows while a logo is still loading.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // A missing logo URL or channel number 0 gets the placeholder drawable instead of a
        // network load.
        if (channel.getLogoUrl() == null || channel.getNumber() == 0) {
            Glide.with(context)
                    .asDrawable()
                    .load(R.drawable.ic_bg_sadcloud)
                    .apply(options)
                    .into(holder.iconView);
        } else {
            Glide.with(context)
                    .asDrawable()
                    .load(channel.getLogoUrl())
                    .apply(options)
                    .into(holder.iconView);
        }
        boolean current = selectedChannelId == channel.getNumber();
        // Set on every bind, so a recycled view never keeps the selected state of the row it
        // showed before.
        holder.itemView.setSelected(current);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AvenirNextTextView nameView;
        ImageView iconView;
        public TrendingItemListener listener;

        public ChannelViewHolder(View itemView, TrendingItemListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.icone);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view);
            // Returning true consumes the long press, so no click fires after it.
            return true;
        }
    }
}
