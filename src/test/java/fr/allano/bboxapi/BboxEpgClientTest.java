package fr.allano.bboxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.allano.bboxapi.callback.EpgCallback;
import fr.allano.bboxapi.callback.RecommendationCallback;
import fr.allano.bboxapi.model.Epg;
import fr.allano.bboxapi.model.RecommendationType;
import fr.allano.bboxapi.model.ViewMode;
import fr.allano.remote.R;
import standin.bbox.BboxApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BboxEpgClientTest {

  private BboxEpgClient client;

  @Before
  public void setUp() throws Exception {
    BboxApiServer.shared();
    Context context = RuntimeEnvironment.getApplication();
    client = BboxEpgClient.getInstance(context.getString(R.string.app_id), context.getString(R.string.app_secret));
  }

  @Test
  public void fetchLiveEpgGivesTheProgrammeOnNowOnThatChannelWithItsCast() throws Exception {
    final CompletableFuture<Epg> result = new CompletableFuture<>();
    client.fetchLiveEpg("101", ViewMode.FULL, new EpgCallback() {
      @Override public void onResult(Epg epg) {
        result.complete(epg);
      }

      @Override public void onError(Exception exception) {
        result.completeExceptionally(exception);
      }
    });
    Epg epg = result.get(10, TimeUnit.SECONDS);
    assertEquals("Le Journal", epg.getTitle());
    assertEquals(101, epg.getEpgChannelNumber());
    assertEquals("Martin", epg.getProgramInfo().getCharacters().get(0).getLastName());
    assertEquals(1, epg.getReschedules().size());
  }

  @Test
  public void recommendationsOfAKnownUserAndNoneWhenTheUserIsRefused() throws Exception {
    List<String> labels = new ArrayList<>();
    for (Epg epg : recommendations("usertest")) {
      labels.add(epg.getLabel());
    }
    // usertest likes Information and Film: the film on now is one, the match on now is not.
    assertTrue(labels.toString(), labels.contains("film-apres-midi"));
    assertTrue(labels.toString(), !labels.contains("match-direct"));
    // The stand-in answers 401 for an unknown user: the client gives an empty list.
    assertTrue(recommendations("someone-else").isEmpty());
  }

  private List<Epg> recommendations(String user) throws Exception {
    final CompletableFuture<List<Epg>> result = new CompletableFuture<>();
    client.fetchRecommendations(user, new RecommendationType[] {RecommendationType.TODAY, RecommendationType.NOW}, 100,
        new RecommendationCallback() {
          @Override public void onSuccess(List<Epg> epgList) {
            result.complete(epgList);
          }

          @Override public void onFailure(Exception exception) {
            result.completeExceptionally(exception);
          }
        });
    return result.get(10, TimeUnit.SECONDS);
  }
}
