package fr.allano.remote.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the app started as the launcher does, with the TV of the connection saved by an
 * earlier choice, so that it binds to the service connecting to that TV stand-in.
 */
final class AppWithTv {

    private AppWithTv() {
    }

    static RemoteActivity start(TvConnection connection) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ClientListenerService.class), connection.service.onBind(null));
        return Robolectric.buildActivity(RemoteActivity.class).setup().get();
    }
}
