/*
 * Shows SettingsFragment in a plain activity and drives its two lists, settings_recycler and
 * others_recycler, by clicking rows found by adapter position. Settings rows are checked through
 * AppPreferences and, for notifications, through the notification manager and the list of started
 * services. TvConnection sets the kind of box so that the Freebox case can be compared with
 * another TV. The others list is checked for its version text and for the rating link, first to
 * the store app and then to the web page when only a browser can open it. tearDown stops any
 * connection a test opened.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.service.TvConnection.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.NotificationHelper;
import fr.allano.remote.service.NotificationService;
import fr.allano.remote.service.TvConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix the screen at 360 by 760 dp, so the lists are laid out at a known size for
 * row() to look up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class SettingsFragmentTest {

    private TvConnection connection;

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
    }

    private static AppCompatActivity showSettings() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingsFragment()).commitNow();
        // Idling runs the pending main-looper work so that the lists are laid out before row()
        // reads their holders.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static android.view.View row(AppCompatActivity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // No wait happens here: the holder must already exist, which relies on the idle in
        // showSettings.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void toggle(AppCompatActivity activity, int position) {
        // Clicks the switch inside the row, not the row itself.
        row(activity, R.id.settings_recycler, position).findViewById(R.id.switch_setting).performClick();
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationsToggleStartsTheServiceAndPostsWhenConnectedAndCancelsWhenOff() throws Exception {
        connection = TvConnection.connect("Living room TV");
        AppCompatActivity activity = showSettings();
        NotificationManager manager = notifications(activity);
        // Before the toggle, no notification has been posted.
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));

        // Row 0 of the settings list is the notifications switch.
        toggle(activity, 0);

        assertTrue(AppPreferences.isPrintNotif(activity));
        // With a non-Freebox TV connected, switching on posts the notification at once and starts
        // NotificationService.
        assertNotNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        toggle(activity, 0);

        assertFalse(AppPreferences.isPrintNotif(activity));
        // Switching off cancels the posted notification.
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));
    }

    @Test
    public void notificationsToggleOnAFreeboxOnlyStoresThePreference() throws Exception {
        connection = TvConnection.connect("Freebox Player");
        AppCompatActivity activity = showSettings();

        toggle(activity, 0);

        assertTrue(AppPreferences.isPrintNotif(activity));
        // On a Freebox the switch changes only the preference: nothing is posted and no service is
        // started.
        assertNull(shadowOf(notifications(activity)).getNotification(NotificationHelper.NOTIFICATION_ID));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void vibrationSwitchIsStored() {
        AppCompatActivity activity = showSettings();

        toggle(activity, 1);

        // Row 1 is the vibration switch.
        assertTrue(AppPreferences.isVibration(activity));
    }

    /** A row that the list reuses for another setting, as it does when scrolling. */
    @Test
    public void aRowReusedForAnotherSettingLeavesItsFormerSettingAlone() {
        AppPreferences.setVibration(RuntimeEnvironment.getApplication(), true);
        RecyclerView recycler = showSettings().findViewById(R.id.settings_recycler);

        // Binding the vibration row's holder to position 0 copies what the list does on reuse; the
        // vibration preference must stay true, so rebinding must not set the former setting.
        recycler.getAdapter().bindViewHolder(recycler.findViewHolderForAdapterPosition(1), 0);

        assertTrue(AppPreferences.isVibration(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void vstbRowShowsOnlyWhenOnAndStoresItsSwitch() {
        // While vstb is off the settings list has two rows, and a third appears once it is on.
        assertEquals(2, ((RecyclerView) showSettings().findViewById(R.id.settings_recycler)).getAdapter().getItemCount());
        // The preference is set through one activity and then read by a new one, because the list
        // counted here is built when the fragment is shown.
        AppPreferences.setVstb(showSettings(), true);
        AppCompatActivity activity = showSettings();
        assertEquals("B.live", ((TextView) row(activity, R.id.settings_recycler, 2).findViewById(R.id.title)).getText().toString());

        toggle(activity, 2);

        // Toggling the row turns the stored value from true to false.
        assertFalse(AppPreferences.isVstb(activity));
    }

    @Test
    public void rateOpensTheStorePageAndTheOtherRowsShowTheirTexts() {
        AppCompatActivity activity = showSettings();
        // The third row of the others list shows the app version as its subtitle.
        assertEquals("2.0.3", ((TextView) row(activity, R.id.others_recycler, 2).findViewById(R.id.subtitle)).getText().toString());

        row(activity, R.id.others_recycler, 0).findViewById(R.id.main_layout).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAppTakesTheMarketLink() {
        AppCompatActivity activity = showSettings();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Only the web link resolves here. checkActivities(true) makes starting an unresolved
        // intent throw, so the market link fails and the web page is opened in its place.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        row(activity, R.id.others_recycler, 0).findViewById(R.id.main_layout).performClick();

        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
