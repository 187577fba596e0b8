package fr.allano.remote.dlna;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;

/**
 * Runs the UPnP stack (jupnp, with its Jetty transport on ephemeral ports) while bound,
 * and holds a Wi-Fi multicast lock so that SSDP announcements reach it. The binder is the
 * UpnpService itself: RemoteActivity reads the registry and the control point from it.
 */
public class DlnaService extends Service {

    private UpnpService upnpService;
    private WifiManager.MulticastLock multicastLock;
    private final DlnaBinder binder = new DlnaBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("dlna");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();

        // jupnp refuses its default configuration on Android unless told not to check; that
        // configuration leaves the stream client's settings unset.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }
        });
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        multicastLock.release();
        super.onDestroy();
    }

    public class DlnaBinder extends Binder implements UpnpService {

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }

        @Override
        public ProtocolFactory getProtocolFactory() {
            return upnpService.getProtocolFactory();
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public Router getRouter() {
            return upnpService.getRouter();
        }

        @Override
        public void shutdown() {
            upnpService.shutdown();
        }

        @Override
        public void startup() {
            upnpService.startup();
        }
    }
}
