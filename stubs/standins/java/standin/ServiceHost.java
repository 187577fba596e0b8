package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import fr.allano.remote.dlna.DlnaService;
import fr.allano.remote.service.ClientListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app's services under Robolectric, as Android does: one
 * ClientListenerService that binds hand over and starts run; a bind is no start (Robolectric lists
 * binds among the started services: the activity's binds of ClientListenerService, counted by the
 * binder handed over, whose service the activity takes once a bind, and every DlnaService entry, as
 * the app only binds that one); a connection
 * that is bound already is not connected again; an unbind calls the service's onUnbind, not the
 * activity's onServiceDisconnected (Robolectric's default). Call
 * {@link #run()} after the main looper has run, so that each bind has reached the activity.
 */
public class ServiceHost {

    public final ClientListenerService clientService;
    private final Application app = RuntimeEnvironment.getApplication();
    private int binds;
    private int bindsSkipped;
    private int unbinds;
    private int startId;

    public ServiceHost() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        clientService = Robolectric.buildService(ClientListenerService.class).create().get();
        bindable(ClientListenerService.class, clientService.new LocalBinder() {
            @Override
            public ClientListenerService getService() {
                binds++;
                return super.getService();
            }
        });
    }

    /** The binder that a bind of the service hands over. */
    public void bindable(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the unbinds and the starts that the app asked for since the last call. */
    public void run() {
        // Of the app's own connections, only the activity's ClientListenerService one is unbound
        // before the activity's destroy (others are the platform's, such as TextToSpeech's); a
        // bind takes it off the list.
        int unbound = 0;
        for (ServiceConnection connection : shadowOf(app).getUnboundServiceConnections()) {
            unbound += connection.getClass().getName().startsWith("fr.allano.remote.") ? 1 : 0;
        }
        for (int i = unbinds; i < unbound; i++) {
            clientService.onUnbind(new Intent(app, ClientListenerService.class));
        }
        unbinds = unbound;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(ClientListenerService.class.getName())) {
                if (bindsSkipped < binds) {
                    bindsSkipped++;
                } else {
                    clientService.onStartCommand(intent, 0, ++startId);
                }
            } else if (name.equals(DlnaService.class.getName())) {
                // The activity binds it on each connect, with a connection that it unbinds only at
                // its destroy: Android connects that connection once, Robolectric again on each bind.
                shadowOf(app).declareComponentUnbindable(intent.getComponent());
            } else if (name.startsWith("fr.allano.remote.")) {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
