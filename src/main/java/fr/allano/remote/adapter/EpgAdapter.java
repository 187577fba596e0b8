/*
 * Shows one programme row per EPG channel: title, optional thumbnail, start time, a progress bar
 * for how far the programme has run, and the channel's name and logo. Each bind sets every view it
 * touches, since holders are reused. The row whose position id equals selectedChannelId is marked
 * selected. Taps and long presses go to the TrendingItemListener given at construction.
 */
package fr.allano.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.TimeZone;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.EpgViewHolder> {

    private static final String TAG = "EpgAdapter";
    private List<EpgChannel> epgChannels;
    private Context context;
    private TrendingItemListener listener;
    /**
     * Compared with each channel's position id on bind. While it holds 0, the row whose position
     * id is 0 shows as selected.
     */
    private int selectedChannelId;

    public EpgAdapter(Context ctx, List<EpgChannel> epgChannels, TrendingItemListener listener) {
        this.epgChannels = epgChannels;
        this.listener = listener;
        this.context = ctx;
    }

    @Override
    public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View epgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg, parent, false);
        return new EpgViewHolder(epgView, listener);
    }

    @Override
    public void onBindViewHolder(EpgViewHolder holder, int position) {
        final EpgChannel epgChannel = epgChannels.get(position);
        holder.nameView.setText(epgChannel.getTitle());


        // INVISIBLE rather than GONE keeps the thumbnail's space, so rows with and without a
        // thumbnail keep the same layout.
        if (epgChannel.getThumb() == null || epgChannel.getThumb().isEmpty()) {
            holder.thumbnailView.setVisibility(View.INVISIBLE);
        } else {
            // Loaded as a bitmap with no placeholder, unlike the channel logo below.
            Glide.with(context)
                    .asBitmap()
                    .load(epgChannel.getThumb())
                    .into(holder.thumbnailView);
            holder.thumbnailView.setVisibility(View.VISIBLE);
        }

        Date startTime = epgChannel.getStartTime();
        Date endTime = epgChannel.getEndTime();

        // Without both times there is no progress to compute, so the text is cleared and the bar
        // hidden. Both steps are needed because a recycled row may still carry another programme's
        // values.
        if (startTime == null || endTime == null) {
            holder.startTimeView.setText(null);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            Date now = new Date(calendar.getTimeInMillis());

            long totalMinutes = RemoteUtils.minutesBetween(startTime, endTime);
            long minutesElapsed = RemoteUtils.minutesBetween(startTime, now);
            // Multiplying before dividing keeps whole-percent precision. For 20:00–21:00 at 20:15,
            // 100 * 15 / 60 gives 25. A programme of less than a minute counts as one minute.
            int percentComplete = (int) (100 * minutesElapsed / Math.max(totalMinutes, 1));

            // setProgress keeps the value inside the bar's minimum and maximum, so a value below
            // or above that range shows as an empty or full bar.
            holder.progressBar.setProgress(percentComplete);
            holder.progressBar.setVisibility(View.VISIBLE);

            // Hours and minutes are zero-padded with an "h" between them. Example: a 20:05 start
            // shows as "20h05".
            String formattedStartTime = String.format(Locale.FRANCE, "%02dh%02d", startTime.getHours(), startTime.getMinutes());
            holder.startTimeView.setText(formattedStartTime);
        }

        holder.channelNameView.setText(epgChannel.getName());

        if (epgChannel.getLogo() == null || epgChannel.getLogo().isEmpty()) {
            holder.channelLogoView.setVisibility(View.VISIBLE);
            // With no logo URL, the placeholder drawable is set directly instead of through Glide.
            holder.channelLogoView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bg_sadcloud));
        } else {
            Glide.with(context)
                    .asDrawable()
                    .load(epgChannel.getLogo())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_bg_sadcloud))
                    .into(holder.channelLogoView);
        }

        boolean current = selectedChannelId == epgChannel.getPositionId();
        // Set on every bind, so a recycled row does not keep another channel's selection.
        holder.itemView.setSelected(current);
    }

    @Override
    public int getItemCount() {
        return epgChannels.size();
    }

    public static class EpgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AvenirNextTextView nameView;
        AvenirNextTextView startTimeView;
        AvenirNextTextView channelNameView;
        ImageView channelLogoView;
        ImageView thumbnailView;
        LinearLayout mainLayout;
        ProgressBar progressBar;
        public TrendingItemListener listener;

        public EpgViewHolder(View itemView, TrendingItemListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            startTimeView = itemView.findViewById(R.id.start_time);
            channelNameView = itemView.findViewById(R.id.channel_name);
            channelLogoView = itemView.findViewById(R.id.channel);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            mainLayout = itemView.findViewById(R.id.main_layout);
            progressBar = itemView.findViewById(R.id.progress);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the row's position as currently laid out.
            listener.onItemClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view);
            // True consumes the long press, so no click follows it.
            return true;
        }
    }
}
