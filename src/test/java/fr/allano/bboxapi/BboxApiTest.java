/*
 * Checks that BboxApi, initialized with the app id and secret from resources, lists the box's
 * applications through getApps. The shared BboxApiServer is obtained first. The asynchronous
 * listener is bridged to a CompletableFuture so the test thread can block for up to ten seconds.
 * Each app is flattened to "name component launchable" and checked by position.
 */
package fr.allano.bboxapi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import fr.allano.bboxapi.callback.BboxAppsListener;
import fr.allano.bboxapi.model.BboxAppInfo;
import fr.allano.remote.R;
import standin.bbox.BboxApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BboxApiTest {

  @Test
  public void getAppsListsTheBoxAppsThroughASession() throws Exception {
    BboxApiServer.shared();
    Context context = RuntimeEnvironment.getApplication();
    BboxApi.initialize(context, context.getString(R.string.app_id), context.getString(R.string.app_secret), null);

    // The listener may be called on another thread. Completing the future on error as well lets
    // result.get rethrow the failure, wrapped in an ExecutionException, instead of timing out.
    final CompletableFuture<List<BboxAppInfo>> result = new CompletableFuture<>();
    BboxApi.getInstance(false).getApps(new BboxAppsListener() {
      @Override public void onAppsLoaded(List<BboxAppInfo> apps) {
        result.complete(apps);
      }

      @Override public void onAppsError(Exception exception) {
        result.completeExceptionally(exception);
      }
    });
    List<String> apps = new ArrayList<>();
    for (BboxAppInfo app : result.get(10, TimeUnit.SECONDS)) {
      apps.add(app.getName() + " " + app.getComponent() + " " + app.isLaunchable());
    }
    assertEquals(4, apps.size());
    assertEquals("Musique com.example.music/com.example.music.PlayerActivity true", apps.get(1));
    assertEquals("Service syst\u00e8me com.example.system/com.example.system.Service false", apps.get(3));
  }
}
