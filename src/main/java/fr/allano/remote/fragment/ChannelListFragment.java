/*
 * Shows the channels stored in the local database for the connected device's brand and turns taps
 * into channel changes. onCreateView builds the list over the shared channels list. A background
 * task then queries the channels, and back on the main thread it replaces the list's contents and
 * refreshes the adapter. A tap or a long press reads its channel from that same list, so list
 * positions match adapter positions. Channel changes go through the static changeChannel, which
 * EpgPagerFragment also calls. Each action sends an analytics event when a named device is
 * connected.
 */
package fr.allano.remote.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.ShortcutActivity;
import fr.allano.remote.adapter.ChannelAdapter;
import fr.allano.remote.adapter.listener.TrendingItemListener;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.database.Channel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.RemoteUtils;
import fr.allano.remote.service.ShortcutService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Channels of the connected box's brand: a tap changes the TV's channel, a long press puts a
 * shortcut to that channel on the home screen.
 */
public class ChannelListFragment extends Fragment implements TrendingItemListener {

    private RecyclerView channelRecycler;
    /**
     * This is the same list instance handed to ChannelAdapter. It is cleared and refilled rather
     * than replaced, so the adapter always sees the current contents.
     */
    private final List<Channel> channels = new ArrayList<>();
    private DeviceInfo deviceInfo;

    /**
     * Every brand except freebox reads the arcadyan channels, as the programme guide does.
     */
    private static class ChannelLoadTask extends AsyncTask<Manufacturer, Void, List<Channel>> {
        /**
         * The context is held weakly so that the running query does not by itself keep the
         * activity alive.
         */
        private WeakReference<Context> contextRef;

        ChannelLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Channel> doInBackground(Manufacturer... manufacturers) {
            // Only freebox queries under its own name. Every other brand, arcadyan or any other,
            // queries under arcadyan's name.
            String device = manufacturers[0] == Manufacturer.freebox ? Manufacturer.freebox.name() : Manufacturer.arcadyan.name();
            return RemoteDatabase.getInstance(contextRef.get()).channelDao().getChannelsByDevice(device);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channelRecycler = (RecyclerView) inflater.inflate(R.layout.fragment_channel_list, container, false);
        channelRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        channelRecycler.setAdapter(new ChannelAdapter(getActivity(), channels, this));

        deviceInfo = RemoteApplication.getConnectedDeviceInfo();
        // The task is an anonymous subclass so that onPostExecute, which runs on the main thread,
        // can reach this fragment's list and recycler. The thread pool executor runs it alongside
        // other tasks rather than on the serial default queue.
        new ChannelLoadTask(getActivity()) {
            @Override
            protected void onPostExecute(List<Channel> result) {
                channels.clear();
                channels.addAll(result);
                channelRecycler.getAdapter().notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RemoteUtils.detectDeviceBrand(deviceInfo));

        return channelRecycler;
    }

    @Override
    public void onItemClick(View view, int position) {
        changeChannel(getActivity(), channels.get(position).getNumber(), RemoteEvent.CHANNELS);
    }

    /**
     * Creates the home-screen shortcut that ShortcutActivity opens, with the row's logo.
     */
    @Override
    public void onItemLongClick(View view) {
        // The listener receives only the pressed view, so the channel's position is recovered from
        // that view at the time of the press.
        Channel channel = channels.get(channelRecycler.getChildAdapterPosition(view));
        ImageView logoView = view.findViewById(R.id.icone);
        // The cast requires the row's logo view to hold a BitmapDrawable. The bitmap is reused to
        // build the shortcut's icon.
        Bitmap logo = ((BitmapDrawable) logoView.getDrawable()).getBitmap();

        Intent intent = new Intent(getActivity(), ShortcutActivity.class);
        // The channel number travels in the shortcut's intent under this key.
        intent.putExtra("BUNDLE_EXTRAS_CHANNEL", channel.getNumber());
        RemoteUtils.addShortcut(getActivity(), intent, channel.getName(), RemoteUtils.buildChannelIcon(getActivity(), logo));

        sendEvent(getActivity(), RemoteEvent.CHANNELS_CREATE_SHORTCUT, channel.getNumber());
    }

    /**
     * Changes the TV's channel through ShortcutService's channel path.
     */
    static void changeChannel(Context context, int number, RemoteEvent event) {
        // The analytics event is sent before the service starts, and only when a named device is
        // connected.
        sendEvent(context, event, number);

        Intent intent = new Intent(context, ShortcutService.class);
        intent.putExtra("EXTRAS_CHANNEL", number);
        // ShortcutService receives the number under EXTRAS_CHANNEL, a different key from the one
        // used for shortcuts.
        context.startService(intent);
    }

    private static void sendEvent(Context context, RemoteEvent event, int number) {
        DeviceInfo info = RemoteApplication.getConnectedDeviceInfo();
        // Nothing is sent without a connected device or when the device has no name. The number is
        // sent as text, so channel 5 becomes "5".
        if (info != null && info.getName() != null) {
            Analytics.getInstance(context).sendEvent(info.getName().toString(), event.name(), String.valueOf(number));
        }
    }
}
