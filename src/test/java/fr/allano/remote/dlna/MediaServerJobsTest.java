package fr.allano.remote.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.MediaServerAdapter;
import fr.allano.remote.fragment.DlnaVideosFragment;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import org.jupnp.UpnpService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standins.dlna.MediaServerStandIn;
import standins.dlna.RendererStandIn;
import standins.dlna.StandIns;

/**
 * From the app's start, connected to a "vstb" TV stand-in: RemoteActivity binds DlnaService, and the
 * UPnP stand-ins on the TV's host are found by SSDP.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerJobsTest {

    private final ServiceController<DlnaService> service = Robolectric.buildService(DlnaService.class);
    private UpnpService network;
    private TvConnection tv;
    private RemoteActivity activity;

    @Before
    public void connectToTheTv() throws Exception {
        network = StandIns.startUpnp();
        tv = TvConnection.connect("Salon vstb");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClientListenerService.class),
                new ComponentName(app, ClientListenerService.class), tv.service.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DlnaService.class),
                new ComponentName(app, DlnaService.class), service.create().get().onBind(new Intent()));

        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertTrue(waitFor(() -> RemoteApplication.getConnectedDeviceInfo() != null && activity.getUpnpService() != null));
    }

    @After
    public void tearDown() {
        service.destroy();
        network.shutdown();
        tv.tv.stop();
    }

    @Test
    public void aServerFoundIsListedAndRemovedWhenItLeaves() throws Exception {
        MediaServerStandIn server = new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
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
        activity.getUpnpService().getControlPoint().search();
        MediaServerAdapter servers = activity.getDlnaController();
        assertTrue(waitFor(() -> servers.getItemCount() == 1 && servers.getDeviceState(0).getItemCount() == 6
                && activity.findMediaRenderer() != null));

        activity.onDrawerItemSelected(7);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DlnaVideosFragment));
        RecyclerView videos = activity.findViewById(R.id.dlnavideos_recycler);
        videos.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        videos.layout(0, 0, 400, 800);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(waitFor(() -> renderer.transport.calls.size() == 2));
        assertTrue(renderer.transport.calls.get(0).startsWith("SetAVTransportURI http://"));
        assertTrue(renderer.transport.metadata.contains("<dc:title>Le phare du bout du quai</dc:title>"));
        assertEquals("Play 1", renderer.transport.calls.get(1));
    }

    private ListView list() {
        return find(activity.findViewById(R.id.content), ListView.class);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
