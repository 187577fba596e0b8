package fr.allano.remote.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import fr.allano.remote.database.Channel;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;
import standin.bbox.BboxApiServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * EpgInitializer.init against the EPG API stand-in, run off the main thread as RemoteApplication
 * runs it. The plain Application keeps RemoteApplication's own init from racing this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgInitializerTest {

  private Context context;
  private RemoteDatabase db;
  private BboxApiServer server;

  /** Room refuses the main thread, where Robolectric runs the test. */
  private static <T> T offMain(Callable<T> job) throws Exception {
    return Executors.newSingleThreadExecutor().submit(job).get();
  }

  private void init() throws Exception {
    offMain(() -> {
      EpgInitializer.init(context);
      return null;
    });
  }

  private int epgRows(String label) throws Exception {
    return offMain(() -> {
      try (Cursor cursor = db.query("SELECT COUNT(*) FROM Epg WHERE eventId = ?", new Object[] {label})) {
        cursor.moveToFirst();
        return cursor.getInt(0);
      }
    });
  }

  @Before
  public void setUp() throws Exception {
    // The times shift in EpgInitializer is meant for a device in France.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    server = BboxApiServer.shared();
    context = RuntimeEnvironment.getApplication();
    db = RemoteDatabase.getInstance(context);
    offMain(() -> {
      db.clearAllTables();
      return null;
    });
  }

  @Test
  public void initFillsChannelsFromTheAssetsAndStoresProgrammesByEpgNumber() throws Exception {
    final AtomicBoolean told = new AtomicBoolean();
    EpgInitializer.addListener(() -> told.set(true));
    init();

    assertTrue(told.get());
    List<String> channels = new ArrayList<>();
    for (Channel channel : offMain(() -> db.channelDao().getAllChannels())) {
      channels.add(channel.getBrand() + " " + channel.getNumber() + " " + channel.getName());
    }
    assertTrue(channels.toString(), channels.contains("arcadyan 3 Sport Trois"));
    assertTrue(channels.toString(), channels.contains("freebox 5 Sport Trois"));
    assertEquals(7, channels.size());

    final Date now = new Date();
    List<String> onNow = new ArrayList<>();
    for (EpgChannel row : offMain(() -> db.epgChannelDao().getEpgChannelsInRange("freebox", now, now))) {
      onNow.add(row.getTitle() + "@" + row.getPositionId() + " " + row.getCategoryGenre());
    }
    onNow.sort(null);
    // Programme 103 is stored for each channel of that EPG number; Football files under Sport.
    assertEquals("[Le Film de l'apr\u00e8s-midi@8 Cin\u00e9ma, Le Journal@1 Information, Le Match@5 Sport]", onNow.toString());
  }

  @Test
  public void programmesOutsideTheWindowOrOfAnUnknownChannelAreNotStored() throws Exception {
    init();

    assertEquals(2, epgRows("match-direct"));
    // Starts in two days: after tomorrow 04:00, the end of the window asked for.
    assertEquals(0, epgRows("journal-apres-demain"));
    // EPG number 150: no channel carries it.
    assertEquals(0, epgRows("chaine-inconnue"));
  }

  @Test
  public void programmesAreFetchedOnceADay() throws Exception {
    init();
    int fetches = server.hits.get("/v1.3/media/live");

    init();
    assertEquals(fetches, (int) server.hits.get("/v1.3/media/live"));

    AppPreferences.setLastRequestEpg(context, Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 365 + 1);
    init();
    assertEquals(fetches + 1, (int) server.hits.get("/v1.3/media/live"));
  }
}
