package fr.allano.remote.database.dao;

import static org.junit.Assert.assertEquals;

import fr.allano.remote.database.Channel;
import fr.allano.remote.database.Epg2;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgChannelDao2Test {

  private static final long NOW = 1_768_046_400_000L; // 2026-01-10 12:00 UTC
  private static final long MIN = 60_000L;

  /** Room refuses the main thread, where Robolectric runs the test. */
  private static <T> T offMain(Callable<T> job) throws Exception {
    return Executors.newSingleThreadExecutor().submit(job).get();
  }

  private static Epg2 programme(String label, String title, String genre, long startMin, long minutes, int channelId) {
    return new Epg2("ev-" + label, label, title, null, genre, genre, new Date(NOW + startMin * MIN),
        new Date(NOW + (startMin + minutes) * MIN), minutes, channelId);
  }

  private static List<String> titles(List<EpgChannel> rows) {
    List<String> titles = new ArrayList<>();
    for (EpgChannel row : rows) {
      titles.add(row.getTitle() + "@" + row.getPositionId());
    }
    titles.sort(null);
    return titles;
  }

  @Test
  public void eachFilterOfTheGuideAndRecommendationScreensFindsItsProgrammes() throws Exception {
    final RemoteDatabase db = RemoteDatabase.getInstance(RuntimeEnvironment.getApplication());
    final EpgChannelDao dao = offMain(() -> {
      db.clearAllTables();
      db.applicationDao().insert(Arrays.asList(
          new Channel(1, 1, 101, null, "Canal Un", null, "arcadyan"),
          new Channel(2, 3, 103, null, "Sport Trois", null, "arcadyan"),
          new Channel(3, 5, 103, null, "Sport Trois", null, "freebox")));
      db.epgChannelDao().insert(Arrays.asList(
          programme("journal", "Le Journal", "Information", -20, 40, 1),
          programme("film", "Le Grand Film", "Cinéma", 9 * 60, 110, 1),
          programme("match", "Le Match", "Sport", -30, 105, 2),
          programme("match", "Le Match", "Sport", -30, 105, 3)));
      return db.channelDao();
    });
    final Date now = new Date(NOW);
    final Date evening = new Date(NOW + 8 * 60 * MIN + 30 * MIN);

    // Live guide: all, by genre, by channel number, by title
    assertEquals(Arrays.asList("Le Journal@1", "Le Match@3"), titles(offMain(() -> dao.getEpgChannelsInRange("arcadyan", now, now))));
    assertEquals(Arrays.asList("Le Match@3"), titles(offMain(() -> dao.getEpgChannelsForDeviceInRange("arcadyan", "Sport", now, now))));
    assertEquals(Arrays.asList("Le Match@3"), titles(offMain(() -> dao.getEpgChannelsForNumberInRange(3, "arcadyan", now, now))));
    assertEquals(Arrays.asList("Le Match@5"), titles(offMain(() -> dao.getNextEpgChannelsForDeviceInRange("match", "freebox", now, now))));
    // Evening guide: what starts from 20:30, all and by genre
    assertEquals(Arrays.asList("Le Grand Film@1"), titles(offMain(() -> dao.getEpgChannelsAtTime("arcadyan", evening))));
    assertEquals(Arrays.asList("Le Grand Film@1"), titles(offMain(() -> dao.getEpgChannelsForDevice("arcadyan", "Cinéma", evening))));
    // Recommendations: the labels the API names
    assertEquals(Arrays.asList("Le Grand Film@1", "Le Match@3"), titles(offMain(() -> dao.findByLabels("arcadyan", "match", "film", "unknown"))));
  }
}
