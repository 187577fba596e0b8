/*
 * Sets up crash reporting when the process starts, then prepares EPG data on a background thread
 * so startup does not wait on it. It also starts and stops the client listener service. The
 * service instance handed to setService is kept in a static field, through which any class can ask
 * for the connected device's info.
 */
package fr.allano.remote;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.helper.EpgInitializer;
import fr.allano.remote.service.ClientListenerService;

import io.fabric.sdk.android.Fabric;

public class RemoteApplication extends MultiDexApplication {

    private static ClientListenerService service;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up first, so failures from the background EPG setup that follows
        // can be logged.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build());

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    EpgInitializer.init(RemoteApplication.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startClientService() {
        startService(new Intent(this, ClientListenerService.class));
    }

    public void stopClientService() {
        stopService(new Intent(this, ClientListenerService.class));
    }

    public static DeviceInfo getConnectedDeviceInfo() {
        // Gives null unless a service is set, it has a device, and it reports CONNECTED.
        if (service != null && service.getDevice() != null && service.getConnectionState() == ClientListenerService.ConnectionState.CONNECTED) {
            return service.getDevice().getDeviceInfo();
        }

        return null;
    }

    public static void setService(ClientListenerService service) {
        RemoteApplication.service = service;
    }

    public static ClientListenerService getService() {
        return service;
    }
}
