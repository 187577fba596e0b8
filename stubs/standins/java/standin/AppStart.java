package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.standins.BboxApiServer;
import standin.tv.TvStandIn;
import standin.video.VideoApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    private int shots;

    @Test
    public void start() throws Exception {
        TvStandIn tv = new TvStandIn(System.getProperty("tv.name", "Bbox Miami vstb"), "127.0.0.1", 0, 0);
        tv.start();
        System.setProperty("tv.discovery", "127.0.0.1:" + tv.getUdpPort());
        BboxApiServer.shared();
        VideoApiStandIn video = new VideoApiStandIn(0, Paths.get("stubs/standins/data/video-api.json")).start();
        System.setProperty("youtube.rootUrl", video.getRootUrl());

        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        RecyclerView hubs = waitFor(() -> recycler(R.id.content) != null && recycler(R.id.content).getAdapter().getItemCount() > 0)
                ? recycler(R.id.content) : null;
        show("device list");
        if (hubs == null) return;

        hubs.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> tv.getPairingCode() != null && activity.findViewById(R.id.content).findFocus() instanceof EditText
                || find(activity.findViewById(R.id.content), EditText.class) != null);
        show("pairing");
        EditText code = find(activity.findViewById(R.id.content), EditText.class);
        code.setText(tv.getPairingCode());
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitFor(() -> fr.allano.remote.RemoteApplication.getConnectedDeviceInfo() != null);
        waitFor(() -> false);
        show("connected");

        String[] names = activity.getResources().getStringArray(R.array.drawer_sections);
        for (int position = 0; position <= 9; position++) {
            ((RemoteActivity) activity).onDrawerItemSelected(position);
            waitFor(() -> false);
            show(position + " " + (position < names.length ? names[position] : "settings"));
        }
        System.out.println("TV stand-in received: " + tv.getReceived());
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (condition == null ? 0 : 5000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    private RecyclerView recycler(int parent) {
        return find(activity.findViewById(parent), RecyclerView.class);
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
