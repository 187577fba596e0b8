/*
 * Lists the programs on air at the current moment, loaded by LiveLoadTask in the background and
 * shown through showChannels of the base fragment. The selected genre or the search text, read
 * when loadEpg runs, picks which range query the task makes against the EPG database for the
 * device's manufacturer.
 */
package fr.allano.remote.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.database.EpgChannel;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.database.dao.EpgChannelDao;
import fr.allano.remote.helper.RemoteUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Live programs
 */
public class EpgLiveFragment extends EpgBaseFragment {

    private static final String TAG = "EpgLiveFragment";

    /**
     * Static, so the task itself keeps only a weak reference to the context; genre and query are
     * fixed when it is created.
     */
    private static class LiveLoadTask extends AsyncTask<Manufacturer, Void, List<EpgChannel>> {
        private WeakReference<Context> contextRef;
        private String genre;
        private String query;

        @Override
        protected List<EpgChannel> doInBackground(Manufacturer... manufacturers) {
            return loadChannels(manufacturers);
        }

        LiveLoadTask(Context context, String genre, String query) {
            contextRef = new WeakReference<>(context);
            this.genre = genre;
            this.query = query;
        }

        protected List<EpgChannel> loadChannels(Manufacturer... manufacturers) {
            RemoteDatabase rdb = RemoteDatabase.getInstance(contextRef.get());
            EpgChannelDao epgChannelDao = rdb.epgChannelDao();
            String filterStr = manufacturers[0].name();
            // Taken once, so whichever query runs uses this single instant.
            Date now = new Date();

            // Only arcadyan and freebox are queried under their own name; every other manufacturer
            // is queried as arcadyan.
            if (manufacturers[0] != Manufacturer.arcadyan && manufacturers[0] != Manufacturer.freebox) {
                filterStr = Manufacturer.arcadyan.name();
            }

            List<EpgChannel> programWithChannelInfoList = null;
            if (!TextUtils.isEmpty(genre)) {
                // The same instant is passed as both bounds of each range query.
                programWithChannelInfoList = epgChannelDao.getEpgChannelsForDeviceInRange(filterStr, genre, now, now);
            } else if (query != null) {
                try {
                    int channelNumber = Integer.parseInt(query);
                    programWithChannelInfoList = epgChannelDao.getEpgChannelsForNumberInRange(channelNumber, filterStr, now, now);
                } catch (NumberFormatException nfe) {
                    programWithChannelInfoList = epgChannelDao.getNextEpgChannelsForDeviceInRange(query, filterStr, now, now);
                }
            } else {
                programWithChannelInfoList = epgChannelDao.getEpgChannelsInRange(filterStr, now, now);
            }

            return programWithChannelInfoList;
        }
    }

    @Override
    protected void loadEpg() {
        String genreStr = null;
        if (selectedGenre != null) {
            genreStr = selectedGenre.getName();
        }

        // The anonymous subclass captures this fragment so onPostExecute, on the main thread, can
        // call showChannels.
        LiveLoadTask loadTask = new LiveLoadTask(getActivity(), genreStr, textFilter) {
            @Override
            protected void onPostExecute(List<EpgChannel> programs) {
                deliverChannels(programs);
            }

            protected void deliverChannels(List<EpgChannel> programWithChannelInfoList) {
                showChannels(programWithChannelInfoList);
            }
        };
        // Loads queue on AsyncTask's default serial executor, so they end in the order asked and
        // the last shown is the newest.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                RemoteUtils.detectDeviceBrand(deviceInfo));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Instantiate new EpgLiveFragment
     * @return instance of EpgLiveFragment
     */
    public static EpgLiveFragment newInstance() {
        return new EpgLiveFragment();
    }

}
