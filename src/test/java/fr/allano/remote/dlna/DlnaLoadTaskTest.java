/*
 * Checks that DlnaLoadTask, run against a UPnP media server, reports the folders holding videos to
 * a media-paths endpoint. The test starts a UPnP network, a MediaServerStandIn over the sample
 * library, and a MediaPathsStandIn whose base URL goes through the remote.media.host system
 * property. It binds DlnaService, registers the server through announce, runs the task and drains
 * the main looper; tearDown undoes each step and clears the property.
 */
package fr.allano.remote.dlna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import fr.allano.remote.adapter.DlnaVideoAdapter;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import standin.dlna.MediaPathsStandIn;
import standin.dlna.MediaServerStandIn;
import standin.dlna.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaLoadTaskTest {

    private final ServiceController<DlnaService> service = Robolectric.buildService(DlnaService.class);
    private UpnpService network;
    private MediaPathsStandIn mediaPaths;

    @After
    public void tearDown() {
        service.destroy();
        network.shutdown();
        mediaPaths.stop();
        System.clearProperty("remote.media.host");
    }

    /** The folders with videos go to the media-paths endpoint; the list itself is MediaServerJobsTest's. */
    @Test
    public void pushesThePathsOfTheFoldersWithVideos() throws Exception {
        network = StandIns.startUpnp();
        MediaServerStandIn server = new MediaServerStandIn(network, "Salon", true, Paths.get(MediaServerStandIn.LIBRARY));
        mediaPaths = new MediaPathsStandIn("127.0.0.1", 0);
        System.setProperty("remote.media.host", mediaPaths.baseUrl());

        // onBind's binder is cast straight to UpnpService, the object both announce and the task
        // need.
        UpnpService upnpService = (UpnpService) service.create().get().onBind(new Intent());
        RemoteDevice device = announce(upnpService, server);
        Activity activity = Robolectric.setupActivity(Activity.class);

        // get blocks until the background work ends; idling the main looper afterwards runs
        // onPostExecute and whatever it posted, before the received paths are read.
        new DlnaLoadTask(activity, upnpService, device, new DlnaVideoAdapter(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Films, Séries/Saison 1 and Vacances; Musique holds no video.
        assertEquals(new HashSet<>(Arrays.asList("/Vidéos/Films", "/Vidéos/Séries/Saison 1", "/Vidéos/Vacances")),
                new HashSet<>(mediaPaths.received.get(0)));
    }

    /**
     * What an SSDP announcement of the stand-in makes the registry do: read its descriptors and
     * add it.
     */
    static RemoteDevice announce(UpnpService upnpService, MediaServerStandIn server) throws Exception {
        // The identity has a max age of 1800 s and the server's descriptor URL, as an SSDP alive
        // message would give. run executes the retrieval on this thread, so the device can be read
        // back by UDN at once.
        RemoteDevice announced = new RemoteDevice(new RemoteDeviceIdentity(
                server.device.getIdentity().getUdn(), 1800, server.descriptorUrl(), null, null));
        new RetrieveRemoteDescriptors(upnpService, announced).run();
        return upnpService.getRegistry().getRemoteDevice(server.device.getIdentity().getUdn(), true);
    }
}
