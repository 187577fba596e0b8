/*
 * Binds EpgChannel programme entries to rows showing title, optional channel name, thumbnail,
 * channel logo, start time and a bar of how far the programme has run. Images load asynchronously
 * through Glide using the stored context. Progress is computed from the clock at bind time, so it
 * only advances when a row is rebound. Clicks and long clicks go to the TrendingItemListener with
 * the row's layout position.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpgChannelAdapter extends RecyclerView.Adapter {

    private static final String TAG = "EpgChannelAdapter";
    private List<EpgChannel> channels;
    private TrendingItemListener listener;
    private Context context;

    public EpgChannelAdapter(Context context, List<EpgChannel> channels, TrendingItemListener listener) {
        this.channels = channels;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public EpgChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg, parent, false);
        return new EpgChannelViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        EpgChannelViewHolder holder = (EpgChannelViewHolder)viewHolder;
        EpgChannel epgChannel = channels.get(i);

        holder.name.setText(epgChannel.getTitle());
        // GONE removes the channel name from the layout, so the remaining text closes up.
        if(!TextUtils.isEmpty(epgChannel.getName())) {
            holder.channelName.setText(epgChannel.getName());
            holder.channelName.setVisibility(View.VISIBLE);
        } else {
            holder.channelName.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(epgChannel.getThumb())) {
            Glide.with(context).asDrawable().load(epgChannel.getThumb()).into(holder.thumbnail);
            holder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the thumbnail's space, so rows with and without a picture stay
            // aligned.
            holder.thumbnail.setVisibility(View.INVISIBLE);
        }

        if(!TextUtils.isEmpty(epgChannel.getLogo())) {
            // While the logo loads, or if loading fails, the sad-cloud placeholder drawable is
            // shown instead.
            Glide.with(context).asDrawable().load(epgChannel.getLogo()).apply(new RequestOptions().placeholder(R.drawable.ic_bg_sadcloud)).into(holder.channelLogo);
        } else {
            holder.channelLogo.setVisibility(View.VISIBLE);
            holder.channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bg_sadcloud));
        }

        // Both ends must be known. Otherwise the start time is blanked and the bar hidden, which
        // also clears values left in a recycled row.
        if(epgChannel.getStartTime() != null && epgChannel.getEndTime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(epgChannel.getStartTime());

            Date now = new Date();

            long duration = epgChannel.getDuration();
            // Elapsed time is measured from the programme's start to the moment of binding.
            long current = RemoteUtils.minutesBetween(cal.getTime(), now);

            int progress = 100;

            // A zero duration would divide by zero, so such entries keep the full bar of 100.
            if(duration != 0) {
                // Multiplying before dividing keeps precision, and the integer result truncates:
                // 20 elapsed out of 60 gives 2000 / 60 = 33.
                progress = (int) (current * 100 / duration);
            }

            // Zero-padded 24-hour time from the start, so a programme starting at 9:05 in the
            // evening shows 21:05.
            String startTime = String.format(Locale.FRANCE, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            holder.progress.setProgress(progress);
            holder.progress.setVisibility(View.VISIBLE);
            holder.startTime.setText(startTime);
        } else {
            holder.startTime.setText("");
            holder.progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public static class EpgChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        AvenirNextTextView name;
        AvenirNextTextView startTime;
        AvenirNextTextView channelName;
        ImageView channelLogo;
        ImageView thumbnail;
        ProgressBar progress;
        TrendingItemListener listener;

        public EpgChannelViewHolder(View v, TrendingItemListener listener) {
            super(v);
            name = v.findViewById(R.id.name);
            startTime = v.findViewById(R.id.start_time);
            channelName = v.findViewById(R.id.channel_name);
            channelLogo = v.findViewById(R.id.channel);
            thumbnail = v.findViewById(R.id.thumbnail);
            progress = v.findViewById(R.id.progress);
            this.listener = listener;
            v.setOnClickListener(this);
            // Both click and long click are routed to the listener.
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long click, so no ordinary click follows it.
            listener.onItemLongClick(v);
            return true;
        }
    }
}
