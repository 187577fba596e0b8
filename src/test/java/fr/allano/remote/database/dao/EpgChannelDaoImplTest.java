/*
 * Checks EpgChannelDao's genre query for one device from a fixed time. The database is cleared and
 * filled off the main thread with channels of two devices, and with four programmes whose times
 * are minutes from NOW. titles turns the rows into sorted "title@position" strings, so row order
 * does not matter.
 */
package fr.allano.remote.database.dao;

import static org.junit.Assert.assertEquals;

import fr.allano.remote.database.Channel;
import fr.allano.remote.database.EpgProgram;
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
public class EpgChannelDaoImplTest {

  /**
   * A fixed instant, so programme times do not depend on when the test runs.
   */
  private static final long NOW = 1_768_046_400_000L; // 2026-01-10 12:00 UTC
  private static final long MIN = 60_000L;

  /** Room refuses the main thread, where Robolectric runs the test. */
  private static <T> T offMain(Callable<T> job) throws Exception {
    // A new single-thread executor per call; get waits for the job and rethrows its failure
    // wrapped in an ExecutionException.
    return Executors.newSingleThreadExecutor().submit(job).get();
  }

  private static EpgProgram programme(String label, String title, String genre, long startMin, long minutes, int channelId) {
    // The event id is "ev-" plus the label, so the film on channels 1 and 3 shares the id
    // "ev-film".
    return new EpgProgram("ev-" + label, label, title, null, genre, genre, new Date(NOW + startMin * MIN),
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

  /** The tonight page's genre filter, which no guide test reaches: the genre's programmes from the time on, on the box's channels. */
  @Test
  public void tonightsGenreFilterFindsWhatStartsFromTheTimeInThatGenreOnTheBoxChannels() throws Exception {
    final RemoteDatabase db = RemoteDatabase.getInstance(RuntimeEnvironment.getApplication());
    final EpgChannelDao dao = offMain(() -> {
      db.clearAllTables();
      db.channelDao().insert(Arrays.asList(
          new Channel(1, 1, 101, null, "Canal Un", null, "arcadyan"),
          new Channel(2, 3, 103, null, "Sport Trois", null, "arcadyan"),
          new Channel(3, 5, 101, null, "Canal Un", null, "freebox")));
      db.epgDao().insert(Arrays.asList(
          programme("cinema-now", "Le Film du midi", "Cinéma", -20, 100, 1),
          programme("film", "Le Grand Film", "Cinéma", 9 * 60, 110, 1),
          programme("course", "La Course", "Sport", 9 * 60, 90, 2),
          programme("film", "Le Grand Film", "Cinéma", 9 * 60, 110, 3)));
      return db.epgChannelDao();
    });
    // 20:30 UTC, 8 h 30 min after NOW. The 21:00 film on channel 1 qualifies. The midday film
    // ended at 13:20, the race is Sport, and channel 3 belongs to freebox.
    final Date evening = new Date(NOW + 8 * 60 * MIN + 30 * MIN);

    assertEquals(Arrays.asList("Le Grand Film@1"), titles(offMain(() -> dao.getEpgChannelsForDevice("arcadyan", "Cinéma", evening))));
  }
}
