/*
 * Robolectric tests that run ClientListenerService against the test TV server from TvConnection
 * and check two things: the lines the TV prints and the Device.Listener callbacks that reach the
 * service's listener. The first test sends editor calls and compares the edit lines the TV
 * received. The second starts the service a second time during pairing, completes pairing and a
 * disconnect, then checks that no connect failure is reported afterwards.
 */
package fr.allano.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientListenerServiceTest {

    private TvConnection connection;

    @After
    public void tearDown() {
        // The connection is null when connect or start threw before the field was assigned, so
        // there is nothing to stop.
        if (connection != null) {
            connection.stop();
        }
    }

    @Test
    public void textEditsOfThePhoneKeyboardReachThePairedTv() throws Exception {
        connection = TvConnection.connect("Living room TV");
        ClientListenerService service = connection.service;

        service.setComposingText("hel", 1);
        service.commitText("hello", 1);
        service.deleteSurroundingText(2, 0);

        // The edits travel asynchronously over one connection, so once the last one, delete, is
        // printed, the two before it have been printed too.
        TvConnection.waitUntil(() -> connection.printed("delete").size() == 1);
        // Every line starts with the empty prefix, so this returns all lines the TV printed,
        // including the greeting and pairing lines.
        List<String> edits = connection.printed("");
        edits.removeIf(line -> !line.matches("(compose|commit|delete) .*"));
        // Cuts the " -> text ..." tail so the check covers only the edit itself: "commit \"hello\"
        // -> text ..." becomes "commit \"hello\"".
        edits.replaceAll(line -> line.replaceAll(" -> text .*", ""));
        assertEquals(Arrays.asList("compose \"hel\"", "commit \"hello\"", "delete 2 0"), edits);
    }

    /** A second start while pairing: the first connection is closed, and nothing of it comes back later. */
    @Test
    public void aSecondStartWhilePairingLeavesNoFormerConnectionBehind() throws Exception {
        connection = TvConnection.start("Living room TV");
        TvConnection.waitUntil(() -> connection.callbacks.contains("onPairingRequired"));

        // Delivers a second start, with startId 2, while the first connection is still waiting for
        // the pairing code.
        connection.service.onStartCommand(null, 0, 2);
        // lastIndexOf is greater than indexOf only once a second onPairingRequired has arrived,
        // which comes from the new connection.
        TvConnection.waitUntil(() -> connection.callbacks.lastIndexOf("onPairingRequired") > connection.callbacks.indexOf("onPairingRequired"));
        connection.service.setPairingSecret(connection.tv.getPairingCode());
        TvConnection.waitUntil(() -> connection.service.getConnectionState() == ClientListenerService.ConnectionState.CONNECTED);
        connection.tv.dropConnections();
        TvConnection.waitUntil(() -> connection.callbacks.contains("onDisconnected"));
        // The sleep lets any late callback from the first connection's thread be posted, and
        // idling the main looper then runs it before the assertion.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(connection.callbacks.contains("onConnectFailed"));
    }
}
