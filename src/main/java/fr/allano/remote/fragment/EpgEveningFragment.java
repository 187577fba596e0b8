/*
 * Lists the programs on air at 8:30 PM today, or at the current time once it is 9 PM or later, by
 * running EveningLoadTask in the background and passing its list to showChannels of the base
 * fragment. The task queries the EPG database for the device's manufacturer and, from
 * selectedGenre and textFilter read when loadEpg runs, filters by genre, channel number or text,
 * or not at all.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Programs 8:30PM
 */
public class EpgEveningFragment extends EpgBaseFragment {

    /**
     * Static, so the task itself keeps only a weak reference to the context; genre and query are
     * fixed when it is created.
     */
    private static class EveningLoadTask extends AsyncTask<Manufacturer, Void, List<EpgChannel>> {
        private WeakReference<Context> contextRef;
        private String genre;
        private String query;

        @Override
        protected List<EpgChannel> doInBackground(Manufacturer... manufacturers) {
            return loadChannels(manufacturers);
        }

        EveningLoadTask(Context context, String genre, String query) {
            contextRef = new WeakReference<>(context);
            this.genre = genre;
            this.query = query;
        }

        protected List<EpgChannel> loadChannels(Manufacturer... manufacturers) {
            RemoteDatabase rdb = RemoteDatabase.getInstance(contextRef.get());
            EpgChannelDao epgChannelDao = rdb.epgChannelDao();
            // Only arcadyan and freebox are queried under their own name; every other manufacturer
            // is queried as arcadyan.
            String filterStr = manufacturers[0].name();
            if (manufacturers[0] != Manufacturer.arcadyan && manufacturers[0] != Manufacturer.freebox) {
                filterStr = Manufacturer.arcadyan.name();
            }

            Calendar cal = Calendar.getInstance();
            // Before 9 PM the time moves to 8:30:00 PM today, so at 14:10 or 20:45 it becomes
            // 20:30; from 21:00 on the current time is kept.
            if (cal.get(Calendar.HOUR_OF_DAY) < 21) {
                cal.set(Calendar.HOUR_OF_DAY, 20);
                cal.set(Calendar.MINUTE, 30);
                cal.set(Calendar.SECOND, 0);
            }
            Date now = new Date(cal.getTimeInMillis());

            List<EpgChannel> programWithChannelInfoList = null;
            // A genre takes priority over the query; a query that parses as an int, for example
            // "5", searches channel number 5, anything else is searched as text.
            if (!TextUtils.isEmpty(genre)) {
                programWithChannelInfoList = epgChannelDao.getEpgChannelsForDevice(filterStr, genre, now);
            } else if (query != null) {
                try {
                    int channelNumber = Integer.parseInt(query);
                    programWithChannelInfoList = epgChannelDao.getEpgChannelsForNumber(channelNumber, filterStr, now);
                } catch (NumberFormatException nfe) {
                    programWithChannelInfoList = epgChannelDao.getNextEpgChannelsForDevice(query, filterStr, now);
                }
            } else {
                programWithChannelInfoList = epgChannelDao.getEpgChannelsAtTime(filterStr, now);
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
        EveningLoadTask loadTask = new EveningLoadTask(getActivity(), genreStr, textFilter) {
            @Override
            protected void onPostExecute(List<EpgChannel> programs) {
                deliverChannels(programs);
            }

            protected void deliverChannels(List<EpgChannel> programWithChannelInfoList) {
                showChannels(programWithChannelInfoList);
            }
        };
        // Loads queue on the serial default, so they end in the order asked and the last shown is
        // the newest.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                RemoteUtils.detectDeviceBrand(deviceInfo));
    }

    /**
     * Instantiate new EpgEveningFragment
     * @return instance of EpgEveningFragment
     */
    public static EpgEveningFragment newInstance() {
        return new EpgEveningFragment();
    }
}
