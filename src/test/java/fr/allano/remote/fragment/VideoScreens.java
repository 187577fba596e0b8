package fr.allano.remote.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.allano.remote.R;
import fr.allano.remote.service.TvConnection;
import standin.video.VideoApiStandIn;

/**
 * Test support for the video screens: the video API stand-in on loopback with its data file, the
 * device in France, the video screen in an activity, and the rows a list shows.
 */
final class VideoScreens {

    static final String EMAIL = "camille.martin@example.com";
    static final String TOKEN = "standin-token-camille";
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.readonly";

    private VideoScreens() {
    }

    static final String DATA = "stubs/standins/data/video-api.json";

    /** The video API stand-in for a test class, serving DATA; youtube.rootUrl names it. */
    static class Api extends ExternalResource {
        VideoApiStandIn standIn;

        @Override
        protected void before() throws Exception {
            standIn = startApi(DATA);
        }

        @Override
        protected void after() {
            standIn.stop();
        }
    }

    static VideoApiStandIn startApi(String dataFile) throws Exception {
        VideoApiStandIn api = new VideoApiStandIn(0, Paths.get(dataFile)).start();
        System.setProperty("youtube.rootUrl", api.getRootUrl());
        return api;
    }

    /** The video screen (drawer entry 4) in an activity of a phone whose SIM is French. */
    static FragmentActivity showVideoScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new VideoFragment()).commitNow();
        idle();
        return activity;
    }

    /** Shows the page of the pager as a swipe or a tab tap does. */
    static <T extends Fragment> T showPage(FragmentActivity activity, int position, Class<T> page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
        Fragment videoScreen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (Fragment fragment : videoScreen.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    static void addAccount(Context context, String token) {
        Account account = new Account(EMAIL, "com.google");
        AccountManager accountManager = AccountManager.get(context);
        shadowOf(accountManager).addAccount(account);
        if (token != null) {
            accountManager.setAuthToken(account, SCOPE, token);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the requests run in the background. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static RecyclerView recycler(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The row the adapter binds at the position. */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder row(RecyclerView recycler, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The text of the view of each row. */
    static List<String> texts(RecyclerView recycler, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(recycler, i).itemView.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** The lines the TV stand-in printed once a video was played: BACK down, up, then the intent. */
    static List<String> played(TvConnection tv) throws InterruptedException {
        TvConnection.waitUntil(() -> !tv.printed("intent").isEmpty());
        List<String> lines = tv.printed("key");
        lines.addAll(tv.printed("intent"));
        return lines;
    }

    static String watchIntent(String videoId) {
        return "intent intent://www.youtube.com/watch?v=" + videoId
                + "#Intent;scheme=http;B.finish_on_ended=true;B.force_fullscreen=true;end";
    }

    static void tap(RecyclerView recycler, int position) {
        row(recycler, position).itemView.performClick();
        idle();
    }
}
