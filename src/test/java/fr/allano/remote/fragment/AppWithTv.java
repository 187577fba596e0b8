package fr.allano.remote.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.service.ClientListenerService;
import fr.allano.remote.service.TvConnection;
import standin.bbox.BboxApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the app started as the launcher does, with the box API stand-in and no service
 * left from an earlier test; with a TV connection, the TV is the one saved by an earlier choice and
 * the app binds to the service connecting to that TV stand-in.
 */
final class AppWithTv extends ExternalResource {

    TvConnection connection;
    /** The started activity's controller, for its lifecycle (leaving, recreation, a new intent). */
    ActivityController<RemoteActivity> controller;

    @Override
    protected void before() throws Exception {
        BboxApiServer.shared();
        RemoteApplication.setService(null);
    }

    @Override
    protected void after() {
        if (connection != null) {
            connection.stop();
        }
        RemoteApplication.setService(null);
    }

    RemoteActivity start() {
        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        return controller.get();
    }

    RemoteActivity start(TvConnection connection) {
        this.connection = connection;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ClientListenerService.class), connection.service.onBind(null));
        return start();
    }
}
