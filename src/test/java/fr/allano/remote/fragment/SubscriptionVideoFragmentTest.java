/*
 * Robolectric tests of the subscriptions page, position 2 of the video screen's pager, run against
 * the local video API server that API starts for the class. Each test builds the screen with
 * showVideoScreen, which puts the device in France. It registers an account in the shadow
 * AccountManager and then opens the page with showPage. Requests run in the background, so results
 * are awaited with waitUntil, which keeps draining the main looper until a list or view reaches
 * the expected state.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.VideoScreens.EMAIL;
import static fr.allano.remote.fragment.VideoScreens.SCOPE;
import static fr.allano.remote.fragment.VideoScreens.TOKEN;
import static fr.allano.remote.fragment.VideoScreens.addAccount;
import static fr.allano.remote.fragment.VideoScreens.played;
import static fr.allano.remote.fragment.VideoScreens.recycler;
import static fr.allano.remote.fragment.VideoScreens.showPage;
import static fr.allano.remote.fragment.VideoScreens.showVideoScreen;
import static fr.allano.remote.fragment.VideoScreens.tap;
import static fr.allano.remote.fragment.VideoScreens.texts;
import static fr.allano.remote.fragment.VideoScreens.waitUntil;
import static fr.allano.remote.fragment.VideoScreens.watchIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import fr.allano.remote.R;
import fr.allano.remote.service.TvConnection;
import fr.allano.remote.helper.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionVideoFragmentTest {

    /**
     * A class rule, so one server serves every test of the class, and starting it points the
     * youtube.rootUrl system property at it.
     */
    @ClassRule
    public static final VideoScreens.Api API = new VideoScreens.Api();

    /**
     * The account chooser, then the account's channels less the one the app leaves out (the
     * account's first), the first channel shown's videos of the region newest first; a channel
     * without videos says so, and another channel tapped then shows its videos without that text.
     */
    @Test
    public void listsTheChosenAccountsChannelsAndAChannelsLatestVideos() throws Exception {
        FragmentActivity activity = showVideoScreen();
        addAccount(activity, TOKEN);
        SubscriptionVideoFragment subscriptions = showPage(activity, 2, SubscriptionVideoFragment.class);

        // No email is saved in this test, so the page starts an account chooser for a result;
        // getNext also removes it from the shadow's queue.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        // The chosen name is returned under KEY_ACCOUNT_NAME, and the next assertion checks that
        // the page stored it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        assertEquals(EMAIL, AppPreferences.getAccountEmail(activity));

        RecyclerView channels = recycler(subscriptions, R.id.subscription_recycler);
        RecyclerView videos = recycler(subscriptions, R.id.video_recycler);
        waitUntil(() -> videos.getAdapter().getItemCount() > 0);
        assertEquals(4, channels.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Session piano du dimanche", "Concert acoustique au Trianon",
                "Court métrage d'animation : la lanterne"), texts(videos, R.id.name));

        TextView error = subscriptions.getView().findViewById(R.id.error);
        // Position 3 is the last of the four channels, the one without videos, so the error view
        // is what to wait for.
        tap(channels, 3);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Nothing to show here yet.", error.getText().toString());
        tap(channels, 1);
        // Waits for the new channel's name rather than for any rows, so the check cannot pass on
        // the videos the first channel already filled.
        waitUntil(() -> texts(videos, R.id.channel).contains("Pixel Arcade"));
        assertEquals(Arrays.asList("Tournoi de quartier, la finale", "Speedrun du niveau 3 commenté",
                "Retro console teardown"), texts(videos, R.id.name));
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Without the account's consent the request fails, the consent screen opens, then it retries. */
    @Test
    public void retriesAfterTheUserGrantsAccess() throws Exception {
        FragmentActivity activity = showVideoScreen();
        // A null token registers the account without an auth token, so the first request for it
        // fails.
        addAccount(activity, null);
        // Saving the email skips the chooser, so the next activity started for a result is the
        // consent screen.
        AppPreferences.setAccountEmail(activity, EMAIL);
        SubscriptionVideoFragment subscriptions = showPage(activity, 2, SubscriptionVideoFragment.class);

        // peek leaves the intent queued, so getNext on the following line still returns it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The token is set before the result is delivered, so the retry that the result triggers
        // finds it.
        AccountManager.get(activity).setAuthToken(new Account(EMAIL, "com.google"), SCOPE, TOKEN);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        RecyclerView channels = recycler(subscriptions, R.id.subscription_recycler);
        waitUntil(() -> channels.getAdapter().getItemCount() == 4);
    }

    /** An account whose only channel is the one the app leaves out has nothing to show. */
    @Test
    public void anAccountWithOnlyTheChannelLeftOutHasNothingToShow() throws Exception {
        FragmentActivity activity = showVideoScreen();
        Account account = new Account("lea.durand@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, SCOPE, "standin-token-lea");
        AppPreferences.setAccountEmail(activity, account.name);
        SubscriptionVideoFragment subscriptions = showPage(activity, 2, SubscriptionVideoFragment.class);
        TextView error = subscriptions.getView().findViewById(R.id.error);

        // Every channel of this account is left out, so the page shows the error instead of a
        // list.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Nothing to show here yet.", error.getText().toString());
    }

    @Test
    public void tappingAVideoPlaysItOnTheTv() throws Exception {
        // Stopped in the finally block, so a failing assertion does not leave the connection
        // running for later tests.
        TvConnection tv = TvConnection.connect("Living room TV");
        try {
            FragmentActivity activity = showVideoScreen();
            addAccount(activity, TOKEN);
            AppPreferences.setAccountEmail(activity, EMAIL);
            SubscriptionVideoFragment subscriptions = showPage(activity, 2, SubscriptionVideoFragment.class);
            RecyclerView videos = recycler(subscriptions, R.id.video_recycler);
            waitUntil(() -> videos.getAdapter().getItemCount() > 0);

            tap(videos, 0);

            // played waits for the intent line, then returns the key lines followed by it, so the
            // order asserted is the key 4 press and release, then the watch intent.
            assertEquals(Arrays.asList("key 4 down", "key 4 up", watchIntent("vMusFR00002")), played(tv));
        } finally {
            tv.stop();
        }
    }
}
