package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;
import fr.allano.standins.BboxApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private TvConnection connection;

    @Before
    public void noServiceYet() throws Exception {
        BboxApiServer.shared();
        RemoteApplication.setService(null);
    }

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
        RemoteApplication.setService(null);
    }

    private static void country(String iso) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    /** Starts the app as the launcher does; with a TV connection, the app binds to its service. */
    private RemoteActivity startApp() throws Exception {
        if (connection != null) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ClientListenerService.class), connection.service.onBind(null));
        }
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        TvConnection.waitUntil(() -> true);
        return activity;
    }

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
            rows.append(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title).getAlpha() == 1f ? '+' : '-');
        }
        return rows.toString();
    }

    @Test
    public void rowsAreEnabledByConnectionAndCountryAndTheMediaServerRowComesWithDlna() throws Exception {
        country("fr");
        connection = TvConnection.connect("Salon TV");
        RemoteActivity activity = startApp();

        assertEquals("+++++++", rows(modeList(activity)));

        activity.getDrawerFragment().getMenuAdapter().setDlnaEnabled(true);
        assertEquals("+++++++-", rows(modeList(activity)));
    }

    @Test
    public void withoutAConnectionOnlyTheGuideRowsOfFranceAreEnabled() throws Exception {
        country("fr");
        assertEquals("-----++", rows(modeList(startApp())));
    }

    @Test
    public void outsideFranceTheGuideRowsAreDimmed() throws Exception {
        country("us");
        assertEquals("-------", rows(modeList(startApp())));
    }

    @Test
    public void aTapOnASettingsRowReachesTheAppAndMarksTheRow() throws Exception {
        RemoteActivity activity = startApp();
        RecyclerView settings = activity.findViewById(R.id.setting_list);
        settings.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 600, 400);

        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
        assertTrue(settings.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }
}
