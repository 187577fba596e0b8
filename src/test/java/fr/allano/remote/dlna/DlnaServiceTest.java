package fr.allano.remote.dlna;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.RemoteDevice;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

import standins.dlna.MediaServerStandIn;
import standins.dlna.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaServiceTest {

    private final ServiceController<DlnaService> service = Robolectric.buildService(DlnaService.class);
    private UpnpService network;

    @After
    public void tearDown() {
        service.destroy();
        network.shutdown();
    }

    @Test
    public void theBoundServiceFindsAMediaServerBySsdpSearch() throws Exception {
        network = StandIns.startUpnp();
        MediaServerStandIn server = new MediaServerStandIn(network, "Salon", true, Paths.get(MediaServerStandIn.LIBRARY));

        DlnaService.DlnaBinder binder = (DlnaService.DlnaBinder) service.create().get().onBind(new Intent());
        binder.getControlPoint().search();

        RemoteDevice found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(100);
            found = binder.getRegistry().getRemoteDevice(server.device.getIdentity().getUdn(), true);
        }
        assertEquals("Salon", found.getDetails().getFriendlyName());
    }
}
