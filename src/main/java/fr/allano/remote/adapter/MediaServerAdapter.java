/*
 * Lists discovered UPnP media servers, each row showing the device's first icon and its friendly
 * name. Each added device gets a DlnaVideoAdapter, and a DlnaLoadTask on the thread pool fills it.
 * The two lists stay aligned by index, so a clicked position maps to both the device and its
 * content. Clicks reach the listener given to setListener, which must be set before a row is
 * tapped.
 */
package fr.allano.remote.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.jupnp.model.meta.RemoteDevice;

import fr.allano.remote.R;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.dlna.DlnaLoadTask;
import fr.allano.remote.view.AvenirNextTextView;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * devices and videoAdapters are parallel lists. The entry at index i in videoAdapters belongs to the
 * device at index i in devices.
 */
public class MediaServerAdapter extends RecyclerView.Adapter{


    public static final String TAG = "MediaServerAdapter";
    private final RemoteActivity activity;
    private TrendingItemListener listener;
    private List<RemoteDevice> devices;
    private List<DlnaVideoAdapter> videoAdapters;

    public MediaServerAdapter(RemoteActivity activity) {
        this.activity = activity;
        this.devices = new ArrayList<>();
        this.videoAdapters = new ArrayList<>();
    }

    public void setListener(TrendingItemListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaServerAdapter.MediaServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mediaserver, parent, false);
        // Clickable and focusable settings make rows selectable by touch and by keyboard or D-pad
        // navigation.
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new MediaServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MediaServerViewHolder holder = (MediaServerViewHolder)viewHolder;
        holder.bind(devices.get(i));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class MediaServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private AvenirNextTextView name;

        public MediaServerViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mediaserver_image);
            name = itemView.findViewById(R.id.mediaserver_name);

            itemView.setOnClickListener(this);
        }

        public void bind(RemoteDevice device) {
            URL descriptorUrl = device.getIdentity().getDescriptorURL();
            // Only the first advertised icon is used, and only its path. That path is resolved
            // against the descriptor URL, so an absolute path such as /icon.png keeps the
            // descriptor's scheme, host and port and only replaces the path.
            URI deviceIconUri = device.getIcons()[0].getUri();
            try {
                String deviceIcon = new URL(descriptorUrl, deviceIconUri.getPath()).toString();
                Glide.with(activity).load(deviceIcon).into(icon);
            } catch (MalformedURLException e) {
                // A malformed URL only skips the icon, and the name below is still set.
                Log.e(TAG, "Cannot retrieve icon uri for device " + device.getDetails().getFriendlyName(), e);
            }

            name.setText(device.getDetails().getFriendlyName());
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Appends the device and its video adapter at the same index, so getDevice(i) and
     * getVideoAdapter(i) refer to the same server.
     */
    public void addDevice(RemoteDevice device) {
        devices.add(device);
        // The device and its adapter are appended together, so they share an index.
        DlnaVideoAdapter videoAdapter = new DlnaVideoAdapter(activity);
        videoAdapters.add(videoAdapter);
        DlnaLoadTask dlnaLoadTask = new DlnaLoadTask(activity, activity.getUpnpService(), device, videoAdapter);
        // The row appears at once. The load task then fills the video adapter in the background on
        // the shared thread pool, so several servers can load at the same time.
        notifyDataSetChanged();
        dlnaLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeDevice(RemoteDevice device) {
        // The index is read while the device is still in devices, and then both lists drop that
        // index, keeping them aligned. Expects the device to be present.
        videoAdapters.remove(devices.indexOf(device));
        devices.remove(device);
        notifyDataSetChanged();
    }

    /**
     * position is a row index of this adapter, valid for both lists.
     */
    public DlnaVideoAdapter getVideoAdapter(int position) {
        return videoAdapters.get(position);
    }

    public RemoteDevice getDevice(int position) {
        return devices.get(position);
    }
}
