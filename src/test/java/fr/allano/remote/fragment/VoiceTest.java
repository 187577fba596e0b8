/*
 * Robolectric test of the remote activity's mic button. It uses a TV connection that records what
 * the app sends and can push voice levels and a voice stop back.
 */
package fr.allano.remote.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.service.TvConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Rule
    public final AppWithTv app = new AppWithTv();

    /** The mic starts voice on the TV; the TV's sound level grows the orb, and its stop puts it back at rest. */
    @Test
    public void theTvsVoiceLevelShowsOnTheMicOrbAndItsStopPutsTheOrbBackAtRest() throws Exception {
        RemoteActivity activity = app.start(TvConnection.connect("Salon TV"));
        // RECORD_AUDIO is granted before the click so the mic button can start voice.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TvConnection.waitUntil(() -> activity.findViewById(R.id.mic_btn) != null);
        View orb = activity.findViewById(R.id.mic_btn);

        orb.performClick();
        TvConnection.waitUntil(() -> app.connection.tv.getReceived().contains("voice start"));
        app.connection.tv.sendVoiceLevel(60);
        TvConnection.waitUntil(orb::isActivated);
        // A level of 60 from the TV is expected to scale the activated orb to 1.3.
        assertEquals(1.3f, orb.getScaleX(), 0.001f);

        app.connection.tv.stopVoice();
        TvConnection.waitUntil(() -> !orb.isActivated());
        assertEquals(1f, orb.getScaleX(), 0.001f);
    }
}
