/*
 * Checks that the application's start-up fetches the programme guide and stores it in
 * RemoteDatabase. Before Robolectric creates the application, the BeforeClass hook fixes the
 * default time zone to Europe/Paris and obtains the shared BboxApiServer. The test then polls
 * AppPreferences until the last EPG request day equals today, and queries what is on air now for
 * "arcadyan".
 */
package fr.allano.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.helper.AppPreferences;
import standin.bbox.BboxApiServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteApplicationTest {

  @BeforeClass
  public static void standIn() throws Exception {
    // Before the application starts: its init reads the EPG API from the stand-in.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    BboxApiServer.shared();
  }

  @Test
  public void startStoresTheProgrammesOfTheStandIn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    // The init runs on AsyncTask's pool; the day is stored once the programmes are saved.
    for (int i = 0; i < 200 && AppPreferences.getLastRequestEpg(context) != today; i++) {
      Thread.sleep(100);
    }
    assertEquals(today, AppPreferences.getLastRequestEpg(context));

    final Date now = new Date();
    List<String> onNow = new ArrayList<>();
    // The Room query runs on a single-thread executor, off the main thread where Robolectric runs
    // the test; the same instant is passed as both bounds of the range.
    for (EpgChannel row : Executors.newSingleThreadExecutor().submit(
        () -> RemoteDatabase.getInstance(context).epgChannelDao().getEpgChannelsInRange("arcadyan", now, now)).get()) {
      onNow.add(row.getTitle() + "@" + row.getPositionId());
    }
    assertTrue(onNow.toString(), onNow.contains("Le Match@3"));
  }
}
