package fr.allano.remote.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import fr.allano.remote.helper.AppPreferences;
import standin.tv.TvStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: a TV stand-in on loopback and the app's ClientListenerService connecting to it. */
public class TvConnection {

    public final TvStandIn tv;
    public final ClientListenerService service;
    /** Names of the Device.Listener callbacks that reached the service's listener, in order. */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();

    private TvConnection(TvStandIn tv, ClientListenerService service) {
        this.tv = tv;
        this.service = service;
    }

    /** Saves the TV as the chosen device and starts the service, which connects to it. */
    public static TvConnection start(String tvName) throws Exception {
        TvStandIn tv = new TvStandIn(tvName, "127.0.0.1", 0, 0);
        tv.start();
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setConnectionInfo(context, DeviceInfo.fromUri(Uri.parse(
                "tcp://127.0.0.1:" + tv.getTcpPort() + "?name=" + Uri.encode(tvName))));
        ServiceController<ClientListenerService> controller = Robolectric.buildService(ClientListenerService.class).create();
        TvConnection connection = new TvConnection(tv, controller.get());
        connection.service.setDeviceListener((Device.Listener) Proxy.newProxyInstance(Device.Listener.class.getClassLoader(),
                new Class<?>[]{Device.Listener.class}, (proxy, method, args) -> {
                    connection.callbacks.add(method.getName());
                    return null;
                }));
        controller.startCommand(0, 1);
        return connection;
    }

    /** Starts, pairs with the code the TV printed and waits until connected. */
    public static TvConnection connect(String tvName) throws Exception {
        TvConnection connection = start(tvName);
        waitUntil(() -> connection.callbacks.contains("onPairingRequired"));
        connection.service.setPairingSecret(connection.tv.getPairingCode());
        waitUntil(() -> connection.service.getConnectionState() == ClientListenerService.ConnectionState.CONNECTED);
        return connection;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for up to 5 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The lines the TV printed that start with prefix. */
    public List<String> printed(String prefix) {
        List<String> lines = tv.getReceived();
        lines.removeIf(line -> !line.startsWith(prefix));
        return lines;
    }

    public void stop() {
        service.onDestroy();
        tv.stop();
    }
}
