/*
 * Checks the navigation drawer of RemoteActivity, started through AppWithTv with or without a
 * TvConnection and with a SIM country set through the shadow TelephonyManager. The mode list is
 * laid out by hand and its rows are read as a string of "+" and "-" from their title alpha, which
 * shows which rows are enabled. Other tests select drawer items and collect the analytics screen
 * names, or send a guide search intent through the activity controller, including after a
 * recreation. The last test checks that the TV's keyboard still reaches the TV after the remote is
 * recreated.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    @Rule
    public final AppWithTv app = new AppWithTv();

    private static void country(String iso) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    /**
     * Measures and lays the list out at 600 by 2000 pixels so every row gets a view holder; rows
     * relies on findViewHolderForAdapterPosition, which returns null for rows not laid out.
     */
    private static RecyclerView modeList(RemoteActivity activity) {
        RecyclerView list = activity.findViewById(R.id.mode_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list;
    }

    /** "+" for a row drawn enabled, "-" for a dimmed one. */
    private static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only an alpha of exactly 1 counts as enabled.
            rows.append(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title).getAlpha() == 1f ? '+' : '-');
        }
        return rows.toString();
    }

    @Test
    public void rowsAreEnabledByConnectionAndCountryAndTheMediaServerRowComesWithDlna() throws Exception {
        country("fr");
        RemoteActivity activity = app.start(TvConnection.connect("Salon TV"));

        assertEquals("+++++++", rows(modeList(activity)));

        activity.getDrawerFragment().getMenuAdapter().setDlnaEnabled(true);
        // Enabling DLNA adds an eighth row, which is dimmed here.
        assertEquals("+++++++-", rows(modeList(activity)));
    }

    @Test
    public void withoutAConnectionOnlyTheGuideRowsOfFranceAreEnabled() throws Exception {
        country("fr");
        // Without a connection only the last two rows, the guide rows, are enabled.
        assertEquals("-----++", rows(modeList(app.start())));
    }

    @Test
    public void outsideFranceTheGuideRowsAreDimmed() throws Exception {
        country("us");
        assertEquals("-------", rows(modeList(app.start())));
    }

    @Test
    public void aTapOnASettingsRowReachesTheAppAndMarksTheRow() throws Exception {
        RemoteActivity activity = app.start();
        RecyclerView settings = activity.findViewById(R.id.setting_list);
        settings.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 600, 400);

        // Row 1 of the settings list opens SettingsFragment and stays selected.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
        assertTrue(settings.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    @Test
    public void eachScreenOpenedFromTheDrawerSendsItsScreenViewAndTheConnectionScreenNone() throws Exception {
        country("fr");
        RemoteActivity activity = app.start(TvConnection.connect("Salon TV"));
        Tracker tracker = Analytics.getInstance(activity).getTracker(activity);
        List<String> screens = new ArrayList<>();

        // Position 8 sends no screen view, so the tracker still holds EPG_NOW from position 6 and
        // it is read twice.
        for (int position : new int[]{0, 1, 2, 3, 5, 6, 8, 9}) {
            activity.onDrawerItemSelected(position);
            shadowOf(Looper.getMainLooper()).idle();
            // The tracker's "&cd" value, read after each screen has opened.
            screens.add(tracker.get("&cd"));
        }

        assertEquals(Arrays.asList("DPAD", "TOUCHPAD", "APPS", "CHANNELS", "RECOMMENDATIONS", "EPG_NOW", "EPG_NOW", "SETTINGS"), screens);
    }

    private static final Intent GUIDE_SEARCH = new Intent(Intent.ACTION_VIEW, Uri.parse("remote://epg/journal"));

    @Test
    public void aGuideSearchOutsideFranceLeavesTheScreenAsItIs() throws Exception {
        country("us");
        RemoteActivity activity = app.start();

        // newIntent hands the view intent to the running activity; outside France the content
        // stays on HubListFragment.
        app.controller.newIntent(GUIDE_SEARCH);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HubListFragment);
    }

    @Test
    public void aGuideSearchReachesTheGuideShownAgainAfterARecreation() throws Exception {
        country("fr");
        // Position 6 opens the guide, which the recreation then restores.
        app.start().onDrawerItemSelected(6);
        shadowOf(Looper.getMainLooper()).idle();
        app.controller.recreate();

        app.controller.newIntent(GUIDE_SEARCH);

        Fragment guide = app.controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(2, guide.getChildFragmentManager().getFragments().size());
        for (Fragment page : guide.getChildFragmentManager().getFragments()) {
            // Both pages get the text "journal" from the last path segment of the intent.
            assertEquals("journal", ((EpgBaseFragment) page).textFilter);
        }
    }

    /** After a rotation on the remote, the TV's keyboard opens on it and what is typed reaches the TV. */
    @Test
    public void theRemoteShownAgainAfterARecreationTakesTheTvsKeyboard() throws Exception {
        app.start(TvConnection.connect("Salon TV"));
        // Waits for the remote's home button before rotating, so the remote is the screen that
        // gets recreated.
        TvConnection.waitUntil(() -> app.controller.get().findViewById(R.id.home_btn) != null);
        app.controller.recreate();
        // The recreated activity must reconnect before the TV's keyboard can open on it.
        TvConnection.waitUntil(() -> app.controller.get().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED);

        app.connection.tv.showIme("Search");
        TvConnection.waitUntil(() -> app.controller.get().findViewById(R.id.ime_intercept) != null);
        ((EditText) app.controller.get().findViewById(R.id.ime_intercept)).onCreateInputConnection(new EditorInfo()).commitText("hello", 1);

        // One commit line at the TV shows the typed text arrived.
        TvConnection.waitUntil(() -> app.connection.printed("commit").size() == 1);
    }
}
