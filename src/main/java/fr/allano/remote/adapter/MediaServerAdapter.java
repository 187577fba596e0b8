package fr.allano.remote.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.c_2;

import org.fourthline.cling.model.b.l;
import org.fourthline.cling.model.b.m;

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
 * devices and deviceStates are parallel lists. The entry at index i in deviceStates belongs to the
 * device at index i in devices.
 */
public class MediaServerAdapter extends RecyclerView.Adapter{


    public static final String TAG = "i";
    private final RemoteActivity activity;
    private TrendingItemListener listener;
    private List<l> devices;
    private List<DlnaVideoAdapter> deviceStates;

    public MediaServerAdapter(RemoteActivity activity) {
        this.activity = activity;
        this.devices = new ArrayList<>();
        this.deviceStates = new ArrayList<>();
    }

    public void setListener(TrendingItemListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaServerAdapter.MediaServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mediaserver, parent, false);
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
            icon = (ImageView) itemView.findViewById(R.id.mediaserver_image);
            name = (AvenirNextTextView) itemView.findViewById(R.id.mediaserver_name);

            itemView.setOnClickListener(this);
        }

        public void bind(l device) {
            URL deviceIdentity = ((m) device.a()).d();
            // Only the device's first icon is used, so the icon array must not be empty.
            URI deviceIconUri = device.e()[0].e();
            try {
                String deviceIcon = new URL(deviceIdentity, deviceIconUri.getPath()).toString();
                c_2.a(activity).a(deviceIcon).a(icon);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Cannot retrieve icon uri for device " + device.d().b(), e);
            }

            name.setText(device.d().b());
        }

        @Override
        public void onClick(View v) {
            // setListener must have been called before any row is clicked.
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Appends the device and its state object at the same index, so getDevice(i) and
     * getDeviceState(i) refer to the same server.
     */
    public void addDevice(l device) {
        devices.add(device);
        DlnaVideoAdapter mListener = new DlnaVideoAdapter(activity);
        deviceStates.add(mListener);
        DlnaLoadTask dlnaLoadTask = new DlnaLoadTask(activity, activity.getUpnpService(), device, mListener);
        // The row is shown before loading starts. THREAD_POOL_EXECUTOR lets several devices load
        // in parallel rather than queueing on AsyncTask's serial executor.
        notifyDataSetChanged();
        dlnaLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeDevice(l device) {
        devices.remove(device);
        notifyDataSetChanged();
    }

    public DlnaVideoAdapter getDeviceState(int position) {
        return deviceStates.get(position);
    }

    public l getDevice(int position) {
        return devices.get(position);
    }
}
