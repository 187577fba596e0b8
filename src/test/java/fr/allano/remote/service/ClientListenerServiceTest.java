package fr.allano.remote.service;

import static fr.allano.remote.service.TvConnection.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.Arrays;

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
        if (connection != null) {
            connection.stop();
        }
    }

    @Test
    public void pairsWithTheCodeTheTvPrintsThenSendsKeysIntentsTextAndConfiguration() throws Exception {
        connection = TvConnection.connect("Living room TV");
        ClientListenerService service = connection.service;

        service.requestConfiguration();
        service.setActive(true);
        service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
        service.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
        service.sendPrivateIntent(new Intent(Intent.ACTION_MAIN).setClassName("tv.app", "tv.app.Main"));
        service.setComposingText("hel", 1);
        service.commitText("hello", 1);
        service.deleteSurroundingText(2, 0);
        service.startVoice();

        assertTrue(connection.tv.awaitReceived("voice start", 5000));
        waitUntil(() -> connection.callbacks.contains("onConfigureSuccess") && connection.callbacks.contains("onStartVoice"));
        assertTrue(connection.callbacks.containsAll(Arrays.asList("onConnecting", "onPairingRequired", "onConnected")));
        assertEquals(Arrays.asList("key 19 down", "key 19 up"), connection.printed("key"));
        assertEquals(Arrays.asList("intent intent:#Intent;action=android.intent.action.MAIN;component=tv.app/.Main;end"), connection.printed("intent"));
        assertEquals(Arrays.asList("compose \"hel\" -> text \"hel\""), connection.printed("compose"));
        assertEquals(Arrays.asList("commit \"hello\" -> text \"hello\""), connection.printed("commit"));
        assertEquals(Arrays.asList("delete 2 0 -> text \"hel\""), connection.printed("delete"));
        assertTrue(connection.tv.getReceived().contains("interactive true"));
        assertTrue(service.isVoiceActive());
    }

    @Test
    public void aWrongCodeIsRefusedByTheTvAndTheConnectFails() throws Exception {
        connection = TvConnection.start("Living room TV");
        waitUntil(() -> connection.callbacks.contains("onPairingRequired"));

        connection.service.setPairingSecret("ZZZZ");

        waitUntil(() -> connection.callbacks.contains("onConnectFailed"));
        assertEquals(ClientListenerService.ConnectionState.NO_CONNECTION, connection.service.getConnectionState());
        assertTrue(connection.tv.getReceived().contains("pairing refused: got ZZZZ"));
        assertFalse(connection.callbacks.contains("onConnected"));
    }
}
