/*
 * Tracks the remote media servers reported by the registry and mirrors each addition and removal
 * into the adapter. The list guards against duplicates, and adapter calls are posted to the UI
 * thread.
 */
package fr.allano.remote.dlna;

import android.app.Activity;

import fr.allano.remote.adapter.MediaServerAdapter;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media servers (remote devices with a ContentDirectory) that the registry finds, hands
 * each new one to the adapter on the UI thread and removes those that leave.
 */
public class DlnaRegistryListener extends DefaultRegistryListener {

    private final Activity activity;
    private final MediaServerAdapter adapter;
    /**
     * Guarded by its own lock, since registry callbacks and direct addDevice calls may come from
     * different threads.
     */
    private final List<RemoteDevice> mediaServers = new ArrayList<>();

    public DlnaRegistryListener(Activity activity, MediaServerAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        addDevice(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        removeDevice(device);
    }

    public void addDevice(Device device) {
        // Local devices and devices without a ContentDirectory are ignored.
        if (!(device instanceof RemoteDevice) || device.findService(new UDAServiceType("ContentDirectory")) == null) {
            return;
        }
        final RemoteDevice server = (RemoteDevice) device;
        // The contains check and the add happen under one lock, so a server announced twice
        // reaches the adapter only once.
        synchronized (mediaServers) {
            if (mediaServers.contains(server)) {
                return;
            }
            mediaServers.add(server);
        }
        // The adapter is called outside the lock, on the UI thread.
        activity.runOnUiThread(() -> adapter.addDevice(server));
    }

    public void removeDevice(final RemoteDevice device) {
        synchronized (mediaServers) {
            // A device never added, or already removed, is not passed to the adapter.
            if (!mediaServers.remove(device)) {
                return;
            }
        }
        activity.runOnUiThread(() -> adapter.removeDevice(device));
    }
}
