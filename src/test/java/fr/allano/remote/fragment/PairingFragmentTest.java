/*
 * Drives PairingFragment in two settings: inside the small Host activity, which records each
 * listener call the fragment makes, and inside the full RemoteActivity against a TvConnection that
 * plays a TV asking to pair. The Host tests check the code field itself: upper-casing, the order
 * of typed keys, the four-character rule, and that a cancel click or leaving the screen reports a
 * cancellation. The RemoteActivity tests check what the TV receives and what the app then shows
 * and keeps. The AppWithTv rule supplies the running app and its connection to those later tests.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.service.TvConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairingFragmentTest {

    @Rule
    public final AppWithTv app = new AppWithTv();

    /** Plays the part of the app's host activity: records what the fragment hands on. */
    public static class Host extends AppCompatActivity implements PairingFragment.PairingListener {
        /**
         * Holds one entry per listener call, in call order, so a test can compare the whole
         * sequence at once with List.of.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the fragment's AppCompat views inflate
            // with the app's styles.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // commitNow attaches the fragment synchronously, so its views already exist when
            // setup() returns and the tests can find pairing_pin at once.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PairingFragment()).commitNow();
        }

        @Override
        public void onSecretEntered(String pin) {
            // The prefix keeps a secret apart from a cancel in the same list; for example, typing
            // "a1b2" should be recorded here as "secret A1B2".
            events.add("secret " + pin);
        }

        @Override
        public void onPairingCancelled() {
            events.add("cancelled");
        }
    }

    private Host start() {
        // setup() takes the activity through create, start and resume, so the fragment is showing
        // and its buttons respond to clicks.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void typedCodeIsHandedOnInCapitals() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        EditText pin = host.findViewById(R.id.pairing_pin);

        pin.setText("a1b2");
        host.findViewById(R.id.pairing_ok).performClick();
        // Pausing after the code has been handed on must not add a "cancelled" entry, which the
        // one-entry list below checks.
        controller.pause();

        assertEquals(List.of("secret A1B2"), host.events);
        // The field is disabled once a code has been sent.
        assertFalse(pin.isEnabled());
    }

    @Test
    public void lettersTypedOneByOneStayInTheOrderTyped() {
        EditText pin = start().findViewById(R.id.pairing_pin);
        // An InputConnection feeds keys the way a soft keyboard does, one commit at a time,
        // instead of replacing the whole text with setText.
        InputConnection keyboard = pin.onCreateInputConnection(new EditorInfo());

        for (String key : new String[]{"a", "1", "b", "2"}) {
            keyboard.commitText(key, 1);
        }

        assertEquals("A1B2", pin.getText().toString());
    }

    @Test
    public void onlyAFourCharacterCodeIsHandedOn() {
        Host host = start();
        EditText pin = host.findViewById(R.id.pairing_pin);

        // Three and five characters sit on either side of the accepted length of four. Neither
        // click hands anything on, and the field stays enabled.
        pin.setText("A1B");
        host.findViewById(R.id.pairing_ok).performClick();
        pin.setText("A1B2C");
        host.findViewById(R.id.pairing_ok).performClick();

        assertTrue(host.events.isEmpty());
        assertTrue(pin.isEnabled());
    }

    @Test
    public void leavingWithoutACodeCancelsPairing() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();

        host.findViewById(R.id.pairing_cancel).performClick();
        assertEquals(List.of("cancelled"), host.events);

        // Pausing after the cancel click adds a second "cancelled", so leaving the screen reports
        // a cancel even when one was already sent.
        controller.pause();
        assertEquals(List.of("cancelled", "cancelled"), host.events);
    }

    /** The app started with a saved TV that asks for pairing: the app shows the pairing screen. */
    private RemoteActivity pairingWith(String tvName) throws Exception {
        // Waiting for pairing_pin covers the time the app needs to reach the TV and be asked to
        // pair.
        RemoteActivity activity = app.start(TvConnection.start(tvName));
        TvConnection.waitUntil(() -> activity.findViewById(R.id.pairing_pin) != null);
        return activity;
    }

    @Test
    public void aWrongCodeIsRefusedByTheTvAndTheAppSaysSoAndForgetsIt() throws Exception {
        RemoteActivity activity = pairingWith("Salon TV");
        // Picks a code that differs from the TV's own, so the TV refuses it whatever code it
        // holds.
        String wrong = app.connection.tv.getPairingCode().equals("0000") ? "1111" : "0000";

        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(wrong);
        activity.findViewById(R.id.pairing_ok).performClick();
        TvConnection.waitUntil(() -> activity.findViewById(R.id.snackbar_text) != null);

        assertTrue(app.connection.tv.getReceived().contains("pairing refused: got " + wrong));
        assertEquals(activity.getString(R.string.error_connecting), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // A refused code leaves no connection info saved.
        assertNull(AppPreferences.getConnectionInfo(activity));
    }

    @Test
    public void cancelCancelsPairingOnTheTvAndGoesBackToTheDeviceList() throws Exception {
        RemoteActivity activity = pairingWith("Salon TV");

        activity.findViewById(R.id.pairing_cancel).performClick();
        // The hubs view appearing shows that the device list is back on screen.
        TvConnection.waitUntil(() -> activity.findViewById(R.id.hubs) != null);

        // awaitReceived waits a bounded time for the message, because the cancel reaches the TV
        // over the connection and not at the moment of the click.
        assertTrue(app.connection.tv.awaitReceived("pairing cancelled", 2000));
        assertNull(AppPreferences.getConnectionInfo(activity));
    }
}
