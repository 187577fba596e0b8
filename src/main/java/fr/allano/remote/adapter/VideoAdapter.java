/*
 * Shows YouTube videos in a RecyclerView. Each row has a thumbnail, title, channel, a line joining
 * age and view count, and a duration badge. Rows come from the item_video layout and forward click
 * and long click to the shared listener. bindVideo reads the snippet, statistics and content
 * details of the Video at that index, and checks statistics and content details for null. The
 * duration arrives as an ISO 8601 string such as PT1H2M3S, is matched against durationPattern, and
 * is turned into clock form; the badge is hidden when the string does not match.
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
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;

import fr.allano.remote.R;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.view.AvenirNextItalicTextView;
import fr.allano.remote.view.AvenirNextTextView;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private static final String TAG = VideoAdapter.class.getSimpleName();
    /**
     * Groups 1 to 3 capture optional hour, minute and second counts after PT. A duration with a
     * day part or fractional seconds does not match, while a bare PT matches and gives 00:00.
     */
    private static final Pattern durationPattern = Pattern.compile("^PT(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+)S)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Held by reference, so count and binding read the caller's list as it is at that moment.
     */
    private List<Video> videos;
    private Context context;
    private TrendingItemListener listener;

    public VideoAdapter(Context context, List<Video> videos, TrendingItemListener listener) {
        this.videos = videos;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return createVideoViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoAdapter.VideoViewHolder videoViewHolder, int i) {
        bindVideo(videoViewHolder, i);
    }

    /**
     * Caches the five row views once and reports taps to the listener with the row's layout
     * position.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AvenirNextTextView channelView;
        AvenirNextTextView nameView;
        AvenirNextTextView infosView;
        AvenirNextItalicTextView durationView;
        ImageView iconView;

        private TrendingItemListener listener;

        public VideoViewHolder(View itemView, final TrendingItemListener listener) {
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
            listener.onItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v);
            // Returning true consumes the long press, so no click follows.
            return true;
        }

    }

    public VideoViewHolder createVideoViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, viewGroup, false);
        return new VideoViewHolder(view, listener);
    }

    public void bindVideo(VideoViewHolder viewHolder, int position) {
        Video video = videos.get(position);
        VideoSnippet videoSnippet = video.getSnippet();
        ThumbnailDetails thumbnailDetails = videoSnippet.getThumbnails();
        VideoStatistics videoStatistics = video.getStatistics();
        VideoContentDetails videoContentDetails = video.getContentDetails();

        // The sadcloud placeholder shows while a remote thumbnail loads. The fallback branch below
        // loads the drawable without these options.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_bg_sadcloud);

        // Medium is preferred. The else branch can take default without a test because the outer
        // condition rules out both being null.
        if (thumbnailDetails != null && (thumbnailDetails.getMedium() != null || thumbnailDetails.getDefault() != null)) {
            if (thumbnailDetails.getMedium() != null) {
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
                    .into(viewHolder.iconView);
        }
        viewHolder.nameView.setText(videoSnippet.getTitle());
        viewHolder.channelView.setText(videoSnippet.getChannelTitle());

        // Starts empty, so a missing publish date leaves no stale text from a recycled row.
        String time = "";
        if (videoSnippet.getPublishedAt() != null) {
            // Whole hours since publishing, truncated: 2 hours 40 minutes gives 2.
            int hours = (int) ((new Date().getTime() - videoSnippet.getPublishedAt().getValue()) / (3600 * 1000));

            // Anything under one hour counts whole minutes: 45m30 gives 45.
            if (hours == 0) {
                int minutes = (int) ((new Date().getTime() - videoSnippet.getPublishedAt().getValue()) / (60 * 1000));
                time = context.getResources().getQuantityString(R.plurals.min_ago, minutes, minutes);
            } else {
                if (hours >= 24) {
                    // From 24 hours on, the count is whole days: 47 hours gives 1, and 48 gives 2.
                    hours = hours / 24;
                    time = context.getResources().getQuantityString(R.plurals.day_ago, hours, hours);
                } else {
                    time = context.getResources().getQuantityString(R.plurals.hour_ago, hours, hours);
                }
            }
        }

        // Stays empty when the statistics or the view count are missing, which leaves the info
        // line as the age followed by " - ".
        String views = "";
        if (videoStatistics != null) {
            BigInteger bigViews = videoStatistics.getViewCount();
            if (bigViews != null) {
                long viewCount = bigViews.longValue();
                // Counts are truncated: 2,500,000 gives "2 M", 999,999 gives "999 k", and anything
                // under 1,000 gives "0 k".
                if (viewCount >= 1000 * 1000) {
                    views = String.format(Locale.getDefault(), "%1d M", viewCount / (1000 * 1000));
                } else {
                    views = String.format(Locale.getDefault(), "%1d k", viewCount / 1000);
                }
            }
        }
        // Both parts are always joined with " - ", even when one or both are empty.
        viewHolder.infosView.setText(time + " - " + views);

        if (videoContentDetails != null) {
            // matches() requires the whole string to fit the pattern, not just a prefix.
            Matcher matcher = durationPattern.matcher(videoContentDetails.getDuration());

            StringBuilder sb = new StringBuilder();

            if (matcher.matches()) {
                String hours = matcher.group(1);
                String minutes = matcher.group(2);
                String seconds = matcher.group(3);

                // The hours part is shown only when it is non-zero, so PT0H5M7S gives 05:07 and
                // PT1H2M3S gives 01:02:03.
                if (hours != null && Long.parseLong(hours) != 0) {
                    // A fixed locale keeps the padded digits the same whatever the device locale
                    // is.
                    sb.append(String.format(Locale.FRANCE, "%02d", Long.parseLong(hours)));
                    sb.append(":");
                }
                // Minutes always appear, padded to two digits, with 00 when the part is absent:
                // PT45S gives 00:45.
                if (minutes != null) {
                    sb.append(String.format(Locale.FRANCE, "%02d", Long.parseLong(minutes)));
                    sb.append(":");
                } else {
                    sb.append(String.format(Locale.FRANCE, "%02d", 0));
                    sb.append(":");
                }
                if (seconds != null) {
                    sb.append(String.format(Locale.FRANCE, "%02d", Long.parseLong(seconds)));
                } else {
                    sb.append(String.format(Locale.FRANCE, "%02d", 0));
                }

                // Every path sets visibility, so a recycled row never keeps a badge from an
                // earlier video.
                viewHolder.durationView.setVisibility(View.VISIBLE);
                viewHolder.durationView.setText(sb);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift.
                viewHolder.durationView.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.durationView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal row indexes, so they track positions, not videos.
        return position;
    }
}
