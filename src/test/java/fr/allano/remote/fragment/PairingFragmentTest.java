package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import fr.allano.remote.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PairingFragmentTest {

    /** Plays the part of the app's host activity: records what the fragment hands on. */
    public static class Host extends AppCompatActivity implements PairingFragment.PairingListener {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PairingFragment()).commitNow();
        }

        @Override
        public void onSecretEntered(String pin) {
            events.add("secret " + pin);
        }

        @Override
        public void onPairingCancelled() {
            events.add("cancelled");
        }
    }

    private Host start() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void typedCodeIsHandedOnInCapitals() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        EditText pin = host.findViewById(R.id.pairing_pin);

        pin.setText("a1b2");
        host.findViewById(R.id.pairing_ok).performClick();
        controller.pause();

        assertEquals(List.of("secret A1B2"), host.events);
        assertFalse(pin.isEnabled());
    }

    @Test
    public void onlyAFourCharacterCodeIsHandedOn() {
        Host host = start();
        EditText pin = host.findViewById(R.id.pairing_pin);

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

        controller.pause();
        assertEquals(List.of("cancelled", "cancelled"), host.events);
    }
}
