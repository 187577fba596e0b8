package fr.allano.remote.service;

import static org.junit.Assert.assertEquals;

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

        TvConnection.waitUntil(() -> connection.printed("delete").size() == 1);
        List<String> edits = connection.printed("");
        edits.removeIf(line -> !line.matches("(compose|commit|delete) .*"));
        edits.replaceAll(line -> line.replaceAll(" -> text .*", ""));
        assertEquals(Arrays.asList("compose \"hel\"", "commit \"hello\"", "delete 2 0"), edits);
    }
}
