/*
 * Checks how the YouTube rows are formatted and bound. bind builds one Video with a publish time
 * hoursAgo before now, a view count and an optional ISO 8601 duration. It then drives
 * VideoAdapter's createVideoViewHolder and bindVideo directly, and text reads a TextView of the
 * bound row. The last test binds three adapters through RecyclerView's generic entry points, with
 * thumbnails that hold only a high image.
 */
package fr.allano.remote.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.Collections;

import fr.allano.remote.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoAdapterTest {

    /**
     * One hour in milliseconds, used to turn the fractional hoursAgo into a publish time.
     */
    private static final long HOUR = 3600 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    /** Binds one video published hoursAgo hours ago with the given duration and views. */
    private View bind(double hoursAgo, String duration, long views) {
        Video video = new Video().setId("v1")
                .setSnippet(new VideoSnippet().setTitle("t").setChannelTitle("c")
                        .setPublishedAt(new DateTime(System.currentTimeMillis() - (long) (hoursAgo * HOUR))))
                .setStatistics(new VideoStatistics().setViewCount(BigInteger.valueOf(views)));
        if (duration != null) {
            video.setContentDetails(new VideoContentDetails().setDuration(duration));
        }
        VideoAdapter adapter = new VideoAdapter(context, Collections.singletonList(video), null);
        VideoAdapter.VideoViewHolder holder = adapter.createVideoViewHolder(new FrameLayout(context), 0);
        adapter.bindVideo(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void formatsDurationsWithHoursOnlyWhenThereAreSome() {
        // PT1H2M3S has an hour, so it shows as hours:minutes:seconds; PT0H5M and PT45S have none,
        // and keep only two-digit minutes and seconds.
        assertEquals("01:02:03", text(bind(1, "PT1H2M3S", 0), R.id.duration));
        assertEquals("05:00", text(bind(1, "PT0H5M", 0), R.id.duration));
        assertEquals("00:45", text(bind(1, "PT45S", 0), R.id.duration));
        // Without content details, the duration view stays in the layout but is INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, bind(1, null, 0).findViewById(R.id.duration).getVisibility());
    }

    @Test
    public void formatsTheAgeInWholeUnitsAndTheViewsInThousandsOrMillions() {
        // Ages are truncated to whole units: 0.9 h gives 54 minutes, 23.5 h gives 23 hours, 47.5 h
        // gives 1 day and 48.5 h gives 2 days. Views are truncated too: 500 gives 0 k, 999 999
        // gives 999 k and 2 500 000 gives 2 M.
        assertEquals("54 minutes ago - 0 k", text(bind(0.9, "PT1S", 500), R.id.infos));
        assertEquals("23 hours ago - 999 k", text(bind(23.5, "PT1S", 999999), R.id.infos));
        assertEquals("1 day ago - 2 M", text(bind(47.5, "PT1S", 2500000), R.id.infos));
        assertEquals("2 days ago - 12 M", text(bind(48.5, "PT1S", 12000000), R.id.infos));
    }

    /** Thumbnails with neither a medium nor a default one (only a high one): each row still binds. */
    @Test
    public void bindsRowsWhoseThumbnailsHaveNeitherMediumNorDefault() {
        // Medium and default thumbnails stay null; the test only requires that binding completes
        // and the title is set.
        ThumbnailDetails highOnly = new ThumbnailDetails().setHigh(new Thumbnail().setUrl("http://127.0.0.1/high.png"));

        assertEquals("video", text(bindFirst(new VideoAdapter(context, Collections.singletonList(
                new Video().setSnippet(new VideoSnippet().setTitle("video").setThumbnails(highOnly))), null)), R.id.name));
        assertEquals("item", text(bindFirst(new PlaylistItemAdapter(context, Collections.singletonList(
                new PlaylistItem().setSnippet(new PlaylistItemSnippet().setTitle("item").setThumbnails(highOnly))), null)), R.id.name));
        assertEquals("result", text(bindFirst(new SearchResultAdapter(context, Collections.singletonList(
                new SearchResult().setSnippet(new SearchResultSnippet().setTitle("result").setThumbnails(highOnly)
                        .setPublishedAt(new DateTime(System.currentTimeMillis())))), null)), R.id.name));
    }

    private <H extends RecyclerView.ViewHolder> View bindFirst(RecyclerView.Adapter<H> adapter) {
        // createViewHolder and bindViewHolder are RecyclerView's final wrappers around
        // onCreateViewHolder and onBindViewHolder, so each adapter's own code runs for position 0.
        H holder = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }
}
