package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.dlna.DlnaService;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.standins.BboxApiServer;
import standin.tv.TvStandIn;
import standin.video.VideoApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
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
 * box API, the video API. It starts RemoteActivity as the launcher would, picks the TV on the device
 * list, types the pairing code that the TV printed, then opens each drawer item, printing what the
 * screen shows and writing a screenshot of each to target/screens/. Run it with
 * {@code mvn -B -ntp test -Dtest=standin.AppStart} (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w400dp-h800dp")
public class AppStart {

    private Activity activity;
    private ClientListenerService clientService;
    private int shots;
    private int startId;

    private static TvStandIn tv;

    /** The stand-ins start before the app, whose start already asks the EPG API for programmes. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        tv = new TvStandIn(System.getProperty("tv.name", "Bbox Miami vstb"), "127.0.0.1", 0, 0);
        tv.start();
        System.setProperty("tv.discovery", "127.0.0.1:" + tv.getUdpPort());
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
        clientService = Robolectric.buildService(ClientListenerService.class).create().get();
        bindable(ClientListenerService.class, clientService.onBind(null));
        bindable(DlnaService.class, Robolectric.buildService(DlnaService.class).create().get().onBind(null));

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

        // Leaving the app and coming back, as a user would.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
        show("back in the app");

        for (int position = 0; position <= 9; position++) {
            ((RemoteActivity) activity).onDrawerItemSelected(position);
            settle();
            show("drawer " + position);
        }
        System.out.println("TV stand-in received: " + tv.getReceived());
    }

    private void bindable(Class<?> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the services that the app started, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ClientListenerService.class.getName())) {
                clientService.onStartCommand(intent, 0, ++startId);
            } else if (intent.getComponent().getClassName().startsWith("fr.allano.remote.")) {
                try {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                            .create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void settle() throws InterruptedException {
        waitFor(() -> false, 1500);
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10000);
    }

    /** Runs the main looper and the started services until the condition holds, for at most the given time. */
    private boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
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
