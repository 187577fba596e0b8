/*
 * Tests the channel list screen against rows in the app's database, which setUp empties on a
 * worker thread and waits for with get(). Each test fills the channels, either through
 * EpgInitializer or by inserting Channel rows, then shows the fragment through Screens and waits
 * for at least one item. A tap is checked by running, by hand, the ShortcutService start it asks
 * for, and seeing the keys reach a connected Freebox. A long press is checked through the
 * launcher's shortcut broadcast.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.activity.ShortcutActivity;
import fr.allano.remote.database.Channel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.helper.EpgInitializer;
import fr.allano.remote.service.ShortcutService;
import fr.allano.remote.service.TvConnection;
import standin.bbox.BboxApiServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TvConnection connection;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        BboxApiServer.shared();
        // Clearing every table keeps rows from an earlier test out of the list; the database work
        // runs off the main thread, and get() blocks until it is done.
        Executors.newSingleThreadExecutor().submit(() -> RemoteDatabase.getInstance(context).clearAllTables()).get();
    }

    @After
    public void tearDown() {
        if (connection != null) {
            connection.stop();
        }
    }

    private RecyclerView showChannels() throws InterruptedException {
        activity = Screens.show(new ChannelListFragment());
        RecyclerView list = activity.findViewById(R.id.channel_recycler);
        // The wait is on the adapter's count, not on laid-out rows, so callers read only the rows
        // that fit on screen.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void listsTheChannelsOfTheConnectedFreeboxAndATapChangesChannel() throws Exception {
        connection = TvConnection.connect("Freebox Player");
        // Fills the channel guide before the screen opens, off the main thread and waited on like
        // the clearing in setUp.
        Executors.newSingleThreadExecutor().submit(() -> EpgInitializer.init(context)).get();
        RecyclerView list = showChannels();

        // Rows read as number, dash, name, in ascending channel number.
        assertEquals(Arrays.asList("1 - Canal Un", "5 - Sport Trois", "8 - Huit Cin\u00e9ma"), Screens.texts(list, R.id.name));

        Screens.row(list, 1).performClick();
        // Robolectric only records the service start, so the test builds ShortcutService from the
        // recorded intent and runs one start command itself.
        Robolectric.buildService(ShortcutService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // A Freebox gets the digits only: 5 is KEYCODE_5, 12
        waitUntil(() -> connection.printed("key").size() == 2);
        assertEquals(Arrays.asList("key 12 down", "key 12 up"), connection.printed("key"));
    }

    @Test
    public void longPressPutsAShortcutToTheChannelOnTheHomeScreen() throws Exception {
        // With no TV connected, row 2 is Sport Trois.
        Executors.newSingleThreadExecutor().submit(() -> EpgInitializer.init(context)).get();
        RecyclerView list = showChannels();

        Screens.row(list, 2).performLongClick();

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Sport Trois", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        // The shortcut starts ShortcutActivity and carries the channel as an int extra, here 3.
        assertEquals(3, shortcut.getIntExtra("BUNDLE_EXTRAS_CHANNEL", 0));
    }

    @Test
    public void otherBoxesListTheArcadyanChannelsByNumber() throws Exception {
        // Four rows of two kinds, three arcadyan and one freebox, with numbers 14, 2, 1 and 1, out
        // of order.
        Executors.newSingleThreadExecutor().submit(() -> RemoteDatabase.getInstance(context).channelDao().insert(Arrays.asList(
                new Channel(0, 14, 114, null, "Quatorze", null, "arcadyan"),
                new Channel(0, 2, 102, null, "Deux", null, "arcadyan"),
                new Channel(0, 1, 101, null, "Un libre", null, "freebox"),
                new Channel(0, 1, 101, null, "Un", null, "arcadyan")))).get();

        // Only the arcadyan rows show, sorted as numbers: 1, 2, 14, whereas a sort as text would
        // give 1, 14, 2; the freebox row sharing number 1 is left out.
        assertEquals(Arrays.asList("1 - Un", "2 - Deux", "14 - Quatorze"), Screens.texts(showChannels(), R.id.name));
    }
}
