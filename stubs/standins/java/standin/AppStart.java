package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.MediaServerAdapter;
import fr.allano.remote.dlna.DlnaService;
import standin.bbox.BboxApiServer;
import standin.dlna.MediaServerStandIn;
import standin.dlna.RendererStandIn;
import standin.dlna.StandIns;
import standin.tv.TvStandIn;
import standin.video.VideoApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run under Robolectric (its host here) with the stand-ins: the TV, the EPG and
 * box API, the video API, with {@link ServiceHost} in the system's part for the services. It starts
 * RemoteActivity as the launcher would, picks the TV on the device list, types the pairing code that
 * the TV printed, leaves the app and comes back, then opens each drawer item, printing what the
 * screen shows and writing a screenshot of each to target/screens/, and what the TV printed after
 * each step. Run it with
 * {@code mvn -B -ntp test -Dtest=standin.AppStart} (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w400dp-h800dp")
public class AppStart {

    private Activity activity;
    private ServiceHost services;
    private int shots;
    private int seen;

    private static TvStandIn tv;
    private static RendererStandIn renderer;

    /** The stand-ins start before the app, whose start already asks the EPG API for programmes. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // A phone in France: the guide reads programme times as the phone's time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // The media server and the TV's renderer answer on the test LAN (scripts/lan.sh), and the TV
        // is on the renderer's host.
        UpnpService network = StandIns.startUpnp();
        String host = StandIns.streamAddress(network).getAddress().getHostAddress();
        new MediaServerStandIn(network, "Bureau", true, Paths.get(MediaServerStandIn.LIBRARY));
        renderer = new RendererStandIn(network, "TV");
        tv = new TvStandIn(System.getProperty("tv.name", "Bbox Miami vstb"), host, 0, 0);
        tv.start();
        System.setProperty("tv.discovery", host + ":" + tv.getUdpPort());
        BboxApiServer.shared();
        VideoApiStandIn video = new VideoApiStandIn(0, Paths.get("stubs/standins/data/video-api.json")).start();
        System.setProperty("youtube.rootUrl", video.getRootUrl());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // What the system does for the app: the sticky connectivity broadcast, the services that it
        // binds and starts.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        services = new ServiceHost();
        services.bindable(DlnaService.class, Robolectric.buildService(DlnaService.class).create().get().onBind(null));

        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        activity = controller.get();
        waitFor(() -> find(activity.findViewById(R.id.content), ListView.class) != null
                && find(activity.findViewById(R.id.content), ListView.class).getCount() > 0);
        show("device list");
        ListView hubs = find(activity.findViewById(R.id.content), ListView.class);
        hubs.performItemClick(hubs.getChildAt(0), 0, hubs.getItemIdAtPosition(0));
        waitFor(() -> find(activity.findViewById(R.id.content), EditText.class) != null);
        show("pairing");
        EditText code = find(activity.findViewById(R.id.content), EditText.class);
        code.setText(tv.getPairingCode());
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> RemoteApplication.getConnectedDeviceInfo() != null);
        settle();
        show("connected");
        printTv();

        // Leaving the app and coming back, as a user would.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
        show("back in the app");
        printTv();

        MediaServerAdapter servers = ((RemoteActivity) activity).getDlnaController();
        for (int position = 0; position <= 9; position++) {
            if (position == 7) {
                waitFor(() -> servers.getItemCount() > 0 && servers.getVideoAdapter(0).getItemCount() > 0);
            }
            ((RemoteActivity) activity).onDrawerItemSelected(position);
            settle();
            show("drawer " + position);
            View content = activity.findViewById(R.id.content);
            if (position == 0) {
                // A press of Home, then the TV's keyboard: the overlay opens and what is typed
                // reaches the TV's editor.
                View home = content.findViewById(R.id.home_btn);
                home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                tv.showIme("Search");
                waitFor(() -> activity.findViewById(R.id.ime_intercept) != null);
                settle();
                ((EditText) activity.findViewById(R.id.ime_intercept)).onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
                show("keyboard");
                tv.hideIme();
                settle();
            } else if (position == 2 || position == 3 || position == 4 || position == 6 || position == 7) {
                // A tap on the first row: the app, channel, video or programme goes to the TV, the
                // media server's video to its renderer.
                if (position == 7) {
                    waitFor(() -> ((RemoteActivity) activity).findMediaRenderer() != null);
                }
                RecyclerView list = position == 7 ? activity.findViewById(R.id.dlnavideos_recycler)
                        : position == 6 ? content.findViewById(R.id.epg_recycler) : find(content, RecyclerView.class);
                if (list != null && list.getChildCount() > 0) {
                    list.getChildAt(0).performClick();
                    settle();
                }
            }
            if (position == 7) {
                System.out.println("Renderer was given: " + renderer.transport.calls);
            }
            printTv();
        }
    }

    /** Prints what the TV printed since the last call. */
    private void printTv() {
        List<String> received = tv.getReceived();
        System.out.println("TV printed: " + received.subList(seen, received.size()));
        seen = received.size();
    }

    private void settle() throws InterruptedException {
        waitFor(() -> false, 1500);
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10000);
    }

    /** Runs the main looper and the app's service calls until the condition holds, for at most the given time. */
    private boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            services.run();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the title and the texts on screen and writes a screenshot. */
    private void show(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        StringBuilder texts = new StringBuilder();
        collect(activity.findViewById(R.id.content), texts);
        System.out.println("== " + name + " | title: " + (toolbar == null ? null : toolbar.getTitle()) + "\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", shots++, name.replaceAll("\\W+", "_"))))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
