/*
 * Fills a scrolling detail page for one stored programme. setEpg shows what the stored row already
 * holds and starts a live EPG request for its channel, and the answer comes back through onResult
 * or onError. Both post to the view's message queue, where deliver drops the result after release,
 * parks it while paused, or shows it at once. The two lists belong to this view and are shared
 * with the adapters built in onFinishInflate, so they are refilled in place rather than replaced.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.allano.bboxapi.BboxEpgClient;
import fr.allano.bboxapi.callback.EpgCallback;
import fr.allano.bboxapi.model.Epg;
import fr.allano.bboxapi.model.Person;
import fr.allano.bboxapi.model.Reschedule;
import fr.allano.bboxapi.model.ViewMode;
import fr.allano.remote.R;
import fr.allano.remote.adapter.CharacterAdapter;
import fr.allano.remote.adapter.RescheduleAdapter;
import fr.allano.remote.database.EpgChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of programme details: the stored programme (title, picture, channel), then what the
 * live EPG of its channel adds (summary, cast, other airings) when that programme is on now. A result that comes while the page
 * is paused waits for resume; after release it is dropped.
 */
public class EpgItemDetailView extends ScrollView implements EpgCallback {

    private static final String TAG = "EpgItemDetailView";

    private ImageView thumbnailView;
    private ImageView channelLogoView;
    private AvenirNextTextView titleView;
    private AvenirNextTextView channelNameView;
    private AvenirNextTextView descriptionView;
    private AvenirNextTextView castingTitleView;
    private AvenirNextTextView rescheduleTitleView;
    private ProgressBar progressBar;
    private RecyclerView characterRecycler;
    private RecyclerView rescheduleRecycler;

    /**
     * Handed to the adapters once in onFinishInflate; they must be cleared and refilled in place,
     * because a new list object would never reach the adapters.
     */
    private final List<Person> characters = new ArrayList<>();
    private final List<Reschedule> reschedules = new ArrayList<>();

    /** Label of the programme shown; the live EPG's programme adds its details only when it is the same one. */
    private String label;
    private boolean paused = false;
    private boolean released = false;
    /**
     * Latest result that arrived while paused; a second one overwrites the first, and resume shows
     * it and then clears it.
     */
    private Epg pendingEpg;

    public EpgItemDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnailView = findViewById(R.id.thumbnail);
        channelLogoView = findViewById(R.id.channel);
        titleView = findViewById(R.id.name);
        channelNameView = findViewById(R.id.channel_name);
        descriptionView = findViewById(R.id.description);
        castingTitleView = findViewById(R.id.casting_title);
        rescheduleTitleView = findViewById(R.id.reschedule_title);
        progressBar = findViewById(R.id.progress);
        characterRecycler = findViewById(R.id.character_recycler);
        rescheduleRecycler = findViewById(R.id.reschedule_recycler);

        characterRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        characterRecycler.setAdapter(new CharacterAdapter(characters));
        rescheduleRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rescheduleRecycler.setAdapter(new RescheduleAdapter(reschedules));
    }

    /**
     * Shows the stored programme and asks the live EPG of its channel for the rest.
     */
    public void setEpg(EpgChannel epgChannel) {
        label = epgChannel.getEventId();
        titleView.setText(epgChannel.getTitle());
        channelNameView.setText(epgChannel.getName());
        // An empty or null thumb URL hides the picture instead of starting a Glide load.
        if (TextUtils.isEmpty(epgChannel.getThumb())) {
            thumbnailView.setVisibility(View.GONE);
        } else {
            Glide.with(getContext()).asDrawable().load(epgChannel.getThumb()).into(thumbnailView);
        }
        Glide.with(getContext()).asDrawable().load(epgChannel.getLogo()).apply(new RequestOptions().placeholder(R.drawable.ic_bg_sadcloud)).into(channelLogoView);

        // The spinner stays up until showDetails or showError hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The client is built from the app id and secret strings; the channel number is sent as
        // text, and this view receives the callback.
        BboxEpgClient.getInstance(getContext().getString(R.string.app_id), getContext().getString(R.string.app_secret))
                .fetchLiveEpg(String.valueOf(epgChannel.getEpgChannelNumber()), ViewMode.FULL, this);
    }

    @Override
    public void onResult(Epg epg) {
        // Posting runs deliver on the thread that handles this view's messages, whatever thread
        // the client calls back on, so the views and flags are touched only there.
        post(() -> deliver(epg));
    }

    @Override
    public void onError(Exception exception) {
        Log.e(TAG, "Cannot fetch programme details: " + exception);
        post(this::showError);
    }

    private void deliver(Epg epg) {
        if (released) {
            return;
        }
        if (paused) {
            pendingEpg = epg;
        } else {
            showDetails(epg);
        }
    }

    private void showDetails(Epg epg) {
        // The spinner goes first so it stops even when the live programme is a different one; for
        // example, stored event id "A" with live label "B" leaves the description, cast and
        // airings as they were.
        progressBar.setVisibility(View.GONE);
        if (!TextUtils.equals(label, epg.getLabel())) {
            return;
        }
        descriptionView.setText(epg.getProgramInfo().getDescription());

        characters.clear();
        characters.addAll(epg.getProgramInfo().getCharacters());
        // The adapter holds this same list, so notifying is enough; the casting title hides when
        // the list is empty.
        characterRecycler.getAdapter().notifyDataSetChanged();
        castingTitleView.setVisibility(characters.isEmpty() ? View.GONE : View.VISIBLE);

        reschedules.clear();
        reschedules.addAll(epg.getReschedules());
        rescheduleRecycler.getAdapter().notifyDataSetChanged();
        rescheduleTitleView.setVisibility(reschedules.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showError() {
        if (!released) {
            progressBar.setVisibility(View.GONE);
            descriptionView.setText(R.string.error);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        // The flag is cleared first so the pending result goes through showDetails now; it is then
        // dropped, so a later resume does not show it a second time.
        paused = false;
        if (pendingEpg != null) {
            showDetails(pendingEpg);
            pendingEpg = null;
        }
    }

    public void release() {
        // From here on deliver and showError do nothing and any parked result is discarded;
        // nothing in this class sets the flag back.
        released = true;
        pendingEpg = null;
    }
}
