/*
 * Runs the app's media-server features end to end under Robolectric. Before each test, a UPnP
 * network and a TvStandIn share one host. The app is paired with the TV through a
 * ClientListenerService driven by hand, and that service's and DlnaService's binders are
 * registered for RemoteActivity's bindService calls. The activity is set up, and waitFor pumps the
 * main looper until it is connected and holds a UpnpService. Tests add server and renderer devices
 * and check listing, search, playback and lifecycle.
 */
package fr.allano.remote.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.DlnaVideoAdapter;
import fr.allano.remote.adapter.MediaServerAdapter;
import fr.allano.remote.fragment.DlnaVideosFragment;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import org.jupnp.UpnpService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;
import standin.dlna.MediaServerStandIn;
import standin.dlna.RendererStandIn;
import standin.dlna.StandIns;

/**
 * From the app's start, connected to a "vstb" TV stand-in: RemoteActivity binds DlnaService, and the
 * UPnP stand-ins on the TV's host are found by SSDP.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerJobsTest {

    /**
     * Created in connectToTheTv so its binder can be handed to the activity, and destroyed in
     * tearDown.
     */
    private final ServiceController<DlnaService> service = Robolectric.buildService(DlnaService.class);
    private UpnpService network;
    private TvStandIn tv;
    private ActivityController<RemoteActivity> controller;
    private RemoteActivity activity;

    @Before
    public void connectToTheTv() throws Exception {
        network = StandIns.startUpnp();
        // The address the UPnP network streams on becomes the TV's host.
        String host = StandIns.streamAddress(network).getAddress().getHostAddress();
        tv = new TvStandIn("Salon vstb", host, 0, 0);
        ClientListenerService client = connect(tv, host);

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no real services; these tell it which component and binder each
        // bindService intent receives, so the activity gets the connected client and the created
        // DlnaService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClientListenerService.class),
                new ComponentName(app, ClientListenerService.class), client.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DlnaService.class),
                new ComponentName(app, DlnaService.class), service.create().get().onBind(new Intent()));

        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        activity = controller.get();
        // Both are set only after setup returns, so the main looper is pumped until each is
        // present.
        assertTrue(waitFor(() -> RemoteApplication.getConnectedDeviceInfo() != null && activity.getUpnpService() != null));
    }

    @After
    public void tearDown() {
        service.destroy();
        network.shutdown();
        tv.stop();
    }

    @Test
    public void aServerFoundIsListedAndRemovedWhenItLeaves() throws Exception {
        MediaServerStandIn server = new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        // An SSDP search makes the new server answer at once instead of waiting for it to announce
        // itself.
        activity.getUpnpService().getControlPoint().search();
        MediaServerAdapter servers = activity.getDlnaController();

        assertTrue(waitFor(() -> servers.getItemCount() == 1));
        assertEquals("Bureau", servers.getDevice(0).getDetails().getFriendlyName());

        server.stop();
        assertTrue(waitFor(() -> servers.getItemCount() == 0));
    }

    @Test
    public void tappingAVideoSetsItsUriWithMetadataThenPlaysItOnTheTvRenderer() throws Exception {
        new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        RendererStandIn renderer = new RendererStandIn(network, "TV");
        openVideos();
        // A tap can only play once the renderer on the TV's host has been found.
        assertTrue(waitFor(() -> activity.findMediaRenderer() != null));
        RecyclerView videos = activity.findViewById(R.id.dlnavideos_recycler);
        // Robolectric lays nothing out by itself; measuring and laying out at 400 by 800 makes the
        // RecyclerView create the holder for position 0, so it can be clicked.
        videos.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        videos.layout(0, 0, 400, 800);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();

        // Two transport calls, in order: SetAVTransportURI with an http URI, whose metadata
        // carries the DIDL title, then Play.
        assertTrue(waitFor(() -> renderer.transport.calls.size() == 2));
        assertTrue(renderer.transport.calls.get(0).startsWith("SetAVTransportURI http://"));
        assertTrue(renderer.transport.metadata.contains("<dc:title>Le phare du bout du quai</dc:title>"));
        assertEquals("Play 1", renderer.transport.calls.get(1));
    }

    @Test
    public void searchUsesTheServersSearchActionAndClosingItRestoresTheList() throws Exception {
        MediaServerStandIn server = new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        DlnaVideosFragment fragment = openVideos();
        RecyclerView videos = activity.findViewById(R.id.dlnavideos_recycler);
        // The adapter holding the whole list, kept to check that closing the search puts back the
        // same instance.
        RecyclerView.Adapter<?> all = videos.getAdapter();

        fragment.search("cats");
        assertTrue(waitFor(() -> videos.getAdapter().getItemCount() == 1));
        assertEquals("Cats on the roof", ((DlnaVideoAdapter) videos.getAdapter()).getItem(0).getTitle());
        // The query reached the server's own search action three times, while only one title
        // matched.
        assertEquals(3, server.contentDirectory.searches.size());

        fragment.search(null);
        assertEquals(all, videos.getAdapter());
    }

    @Test
    public void withoutSearchActionTheLoadedTitlesAreFilteredAndNoMatchShowsTheToast() throws Exception {
        // The false flag makes a server without a search action, so only the titles already loaded
        // can be filtered.
        new MediaServerStandIn(network, "Bureau", false, Paths.get(MediaServerStandIn.LIBRARY));
        DlnaVideosFragment fragment = openVideos();
        RecyclerView videos = activity.findViewById(R.id.dlnavideos_recycler);

        // The upper-case query still finds two of the loaded titles.
        fragment.search("ÉPISODE");
        assertTrue(waitFor(() -> videos.getAdapter().getItemCount() == 2));

        fragment.search("opera");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        assertEquals(0, videos.getAdapter().getItemCount());
    }

    /**
     * The server left while its list is open: each folder's search fails, on UPnP's thread, and
     * nothing is found; no failure callback throws (its exception would be logged as Search error).
     */
    @Test
    public void searchOnAServerThatLeftFindsNothing() throws Exception {
        MediaServerStandIn server = new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        DlnaVideosFragment fragment = openVideos();
        // The server leaves after its list is loaded and opened, so the search goes to a device no
        // longer there.
        server.stop();

        fragment.search("cats");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // The progress view must be GONE afterwards, so the failure path still ends the search.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(ShadowLog.getLogsForTag(DlnaVideosFragment.TAG).stream().noneMatch(log -> "Search error".equals(log.msg)));
    }

    /** The one server's open list stays as it is when the app comes back from the background. */
    @Test
    public void theOpenListStaysWhenTheAppComesBack() throws Exception {
        new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        DlnaVideosFragment fragment = openVideos();
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();

        // A full background round trip; idling then runs what these lifecycle steps posted.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.content));
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The screen made again by the system (here after a rotation) with a list open shows the servers. */
    @Test
    public void aScreenMadeAgainWithAListOpenShowsTheServers() throws Exception {
        new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        openVideos();

        // recreate returns a new instance, so the field is reassigned. The open video list is not
        // expected back, only the servers list with its adapter.
        activity = controller.recreate().get();
        assertTrue(waitFor(() -> activity.getDlnaController().getItemCount() == 1));
        RecyclerView servers = activity.findViewById(R.id.mediaservers_recycler);
        assertSame(activity.getDlnaController(), servers.getAdapter());
        assertNull(activity.findViewById(R.id.dlnavideos_recycler));
    }

    @Test
    public void closingTheAppReleasesItsMediaServerBindingAndListener() throws Exception {
        // A second RemoteActivity, so its own registry listener and service bindings can be
        // counted on top of those of the one from setup.
        ActivityController<RemoteActivity> closing = Robolectric.buildActivity(RemoteActivity.class).setup();
        assertTrue(waitFor(() -> closing.get().getUpnpService() != null));
        UpnpService upnp = closing.get().getUpnpService();
        int listeners = upnp.getRegistry().getListeners().size();
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();

        closing.pause().stop().destroy();

        // Destroying it removes exactly one registry listener and two service connections.
        assertEquals(listeners - 1, upnp.getRegistry().getListeners().size());
        assertEquals(bound - 2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    /** The video list of the one media server stand-in, loaded, as drawer item 7 opens it. */
    private DlnaVideosFragment openVideos() throws Exception {
        activity.getUpnpService().getControlPoint().search();
        MediaServerAdapter servers = activity.getDlnaController();
        // All six videos are loaded before the drawer is used, so the fragment opens on a full
        // list.
        assertTrue(waitFor(() -> servers.getItemCount() == 1 && servers.getVideoAdapter(0).getItemCount() == 6));
        activity.onDrawerItemSelected(7);
        // The fragment replaces R.id.content asynchronously, hence the wait on the fragment
        // manager.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DlnaVideosFragment));
        return (DlnaVideosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * What TvConnection.connect does, with the TV on the host that the UPnP stand-ins answer on,
     * as the renderer must share the TV's host.
     */
    private static ClientListenerService connect(TvStandIn tv, String host) throws Exception {
        tv.start();
        Application app = RuntimeEnvironment.getApplication();
        // Saved in AppPreferences before the service starts, as a tcp URI carrying the host, the
        // TV's port and the encoded name.
        AppPreferences.setConnectionInfo(app, DeviceInfo.fromUri(Uri.parse("tcp://" + host + ":" + tv.getTcpPort() + "?name=" + Uri.encode("Salon vstb"))));
        ServiceController<ClientListenerService> controller = Robolectric.buildService(ClientListenerService.class).create();
        boolean[] pairing = new boolean[1];
        // A dynamic proxy stands for the whole Device.Listener; every call only or-assigns the
        // flag, which turns true once onPairingRequired is seen.
        controller.get().setDeviceListener((Device.Listener) Proxy.newProxyInstance(Device.Listener.class.getClassLoader(),
                new Class<?>[]{Device.Listener.class}, (proxy, method, args) -> pairing[0] |= method.getName().equals("onPairingRequired")));
        controller.startCommand(0, 1);
        TvConnection.waitUntil(() -> pairing[0]);
        // The TvStandIn's pairing code answers the pairing request, after which the state must
        // reach CONNECTED.
        controller.get().setPairingSecret(tv.getPairingCode());
        TvConnection.waitUntil(() -> controller.get().getConnectionState() == ClientListenerService.ConnectionState.CONNECTED);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock deadline; each round also advances the looper's own clock by 100 ms.
        long end = System.currentTimeMillis() + 10000;
        do {
            // idleFor moves the paused main looper's clock on and runs the tasks due; the 50 ms
            // sleep lets UPnP and network threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // False on timeout, so each caller wraps it in assertTrue.
        return false;
    }
}
