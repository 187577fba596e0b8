/*
 * Checks how DlnaVideoAdapter binds jupnp video items: the duration text and the cover's minimum
 * height. video builds a VideoItem whose single mp4 resource carries the duration string. A fresh
 * holder is then created in a bare FrameLayout and bound to one position.
 */
package fr.allano.remote.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.allano.remote.R;

import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.VideoItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaVideoAdapterTest {

    @Test
    public void durationShowsHoursAndMinutesOrIsHiddenWhenTheVideoHasNone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DlnaVideoAdapter adapter = new DlnaVideoAdapter(activity);
        adapter.addItems(video("Long", "1:30:59"), video("Short", "0:05:00.000"), video("Unknown", null));

        // "1:30:59" shows as "1h30", so the 59 seconds are dropped rather than rounded up;
        // "0:05:00.000", with its fraction, shows as "0h05".
        assertEquals("1h30", durationOf(adapter, 0, activity));
        assertEquals("0h05", durationOf(adapter, 1, activity));
        // durationOf returns null for a view that is not VISIBLE, so this asserts the duration is
        // hidden for a resource with no duration.
        assertEquals(null, durationOf(adapter, 2, activity));
    }

    /** On a screen of density 2 the cover is at least its 120 dp, 240 pixels, high. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void coverIsAtLeastItsHeightInPixelsOnADenseScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DlnaVideoAdapter adapter = new DlnaVideoAdapter(activity);
        adapter.addItems(video("Long", "1:30:59"));
        DlnaVideoAdapter.DlnaVideoViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);

        assertEquals(240, holder.itemView.findViewById(R.id.dlnavideo_image).getMinimumHeight());
    }

    private static String durationOf(DlnaVideoAdapter adapter, int position, Activity activity) {
        // A new holder per position, so nothing from an earlier bind is carried over.
        DlnaVideoAdapter.DlnaVideoViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, position);
        TextView duration = holder.itemView.findViewById(R.id.dlnavideo_duration);
        return duration.getVisibility() == View.VISIBLE ? duration.getText().toString() : null;
    }

    private static VideoItem video(String title, String duration) {
        // The protocol info marks the resource as video/mp4 over HTTP GET; the URL is made from
        // the title.
        Res video = new Res(new ProtocolInfo("http-get:*:video/mp4:*"), null, "http://server/" + title);
        video.setDuration(duration);
        return new VideoItem(title, "0", title, "", video);
    }
}
