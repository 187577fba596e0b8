/*
 * Prepares the local database: init fills the channel table from bundled assets when it is empty
 * or the stored version differs, then refreshes the EPG table when the saved day of year is not
 * today or the version changed. The EPG refresh fetches programs from now until 04:00 the next day
 * through a synchronous client call, shifts their times, copies each program to every channel
 * sharing its EPG number, and replaces the whole table. Genres are read once from an asset into a
 * static map that classifies programs. State and listeners are static: init sets INITIALIZING, and
 * notifyListeners, reached at the end of each normal EPG path, sets INITIALIZED and drains the
 * waiting listeners. init does all this on the calling thread, the synchronous fetch and the
 * database writes included.
 */
package fr.allano.remote.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import fr.allano.bboxapi.BboxEpgClient;
import fr.allano.bboxapi.model.Epg;
import fr.allano.bboxapi.model.ViewMode;
import fr.allano.remote.R;
import fr.allano.remote.database.Channel;
import fr.allano.remote.database.EpgProgram;
import fr.allano.remote.database.RemoteDatabase;
import fr.allano.remote.database.dao.ChannelDao;
import fr.allano.remote.database.dao.EpgDao;
import fr.allano.remote.model.EpgGenre;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads channels and epg if necessary
 */
public class EpgInitializer {
    private static final String LOG_TAG = "EpgInitializer";

    /**
     * Maps each genre category name to the broadcast genre labels it groups; filled by loadGenres
     * only while it is empty.
     */
    private static Map<String, List<String>> genreMap = new HashMap<>();
    /**
     * Callbacks waiting for the end of init. notifyListeners removes each one and calls it once.
     */
    private static List<InitListener> listeners = new Vector<>();


    /**
     * Shared by all callers; set to INITIALIZING by init and to INITIALIZED in saveEpg and
     * notifyListeners.
     */
    private static InitState state = InitState.INITIALIZING;

    /**
     * Blocking entry point: loads the channels, then the EPG, then records the version. Listeners
     * are called from inside this call, on this thread, before the version is saved.
     */
    public static void init(Context context) {
        Log.v(LOG_TAG, "Init database");
        // Reset so a repeated init reports INITIALIZING until its own EPG step finishes.
        state = InitState.INITIALIZING;
        // Both loads compare the stored version with 45, so they must run before it is written;
        // writing it first would hide a version change from them.
        loadChannels(context);
        loadEpg(context);
        // Remember the version the channels and epg were loaded with
        AppPreferences.setVersionCode(context, 45);
    }

    /**
     * Fills the channel table from the per-brand asset files when the table is empty or the stored
     * version is not 45; otherwise the table is left as it is.
     */
    private static void loadChannels(Context context) {

        List<Channel> channels;
        ChannelDao channelDao = RemoteDatabase.getInstance(context).channelDao();
        channels = channelDao.getAllChannels();
        Log.v(LOG_TAG, "Have " + channels.size() + " channels");

        // Example: a fresh install has no channels and version 0, so both tests ask for a load; a
        // stored version of 44 reloads even a full table.
        if (channels.isEmpty() || AppPreferences.getVersionCode(context) != 45) {
            Map<String, String> files = RemoteUtils.getAssetFilesByBrand();
            final CountDownLatch countDownLatch = new CountDownLatch(files.size());
            for (Map.Entry<String, String> entry : files.entrySet()) {
                final String brand = entry.getKey();
                // Each asset's contents are parsed with its brand key passed to parseChannels.
                final List<Channel> brandChannels = RemoteUtils.parseChannels(RemoteUtils.readAsset(context, entry.getValue()), brand);
                channels.addAll(brandChannels);
                countDownLatch.countDown();
            }

            // A single insert of the rows already read from the database plus every parsed brand
            // list.
            channelDao.insert(channels);
            try {
                countDownLatch.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Error occured while saving channels: " + e);
            }
            Log.v(LOG_TAG, "Channels saved in database");
        }
    }

    private static void loadEpg(Context context) {
        // Example: a saved day of 120 with today being 121 fetches; a saved day of 121, today 121
        // and version 45 only notifies.
        if (AppPreferences.getLastRequestEpg(context) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR) || AppPreferences.getVersionCode(context) != 45) {
            Log.v(LOG_TAG, "Fetch epg");
            // Genres must be loaded before saveEpg calls findGenre, or every program would be
            // classed as Autre.
            loadGenres(context);
            fetchEpg(context);
        } else {
            Log.v(LOG_TAG, "Epg already saved in database");
            // Nothing to fetch, but waiting listeners still have to be released.
            notifyListeners();
        }
    }

    private static void fetchEpg(final Context context) {

        // Compute start (now) and end (tomorrow at 4:00) as ISO strings
        final String startTime = RemoteUtils.isoDateFormat.format(new Date());
        final Calendar calendar = Calendar.getInstance();
        // Example: at 21:30 on the 10th the window ends at 04:00:00.000 on the 11th; adding to the
        // day of month rolls into the next month at month end.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final String endTime = RemoteUtils.isoDateFormat.format(calendar.getTime());
        try {
            // Contact Bbox Epg API
            final List<Epg> programs = BboxEpgClient
                    .getInstance(
                            context.getString(R.string.app_id),
                            context.getString(R.string.app_secret))
                    .fetchEpgSync(
                            startTime,
                            endTime,
                            ViewMode.SIMPLE
                    );
            // An empty answer keeps the previous EPG table, because saveEpg and its deleteAll are
            // never reached.
            if (!programs.isEmpty()) {
                Log.v(LOG_TAG, "Will save " + programs.size() + " programs in database");
                saveEpg(context, programs);
            } else {
                Log.e(LOG_TAG, "No remote program at all");
                notifyListeners();
            }
        } catch (final Exception e) {
            // Any failure, one thrown inside saveEpg included, ends here and still notifies; a
            // failure before setLastRequestEpg leaves the old day stored, so the next init fetches
            // again.
            Log.e(LOG_TAG, "Error occured while fetching remote programs: " + e);
            notifyListeners();
        }
    }

    /**
     * Builds one EpgProgram row per program and matching channel, then replaces the whole EPG table. A
     * program with missing or unparsable times is skipped. Any other exception aborts before
     * deleteAll, which keeps the previous table.
     */
    private static void saveEpg(final Context context, final List<Epg>
            programs) {
        final RemoteDatabase database = RemoteDatabase.getInstance(context);
        final ChannelDao channelDao = database.channelDao();
        final EpgDao epgDao = database.epgDao();
        // The trailing Z is a quoted literal, so the text is read in the device's default time
        // zone, not as UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE);
        final List<EpgProgram> epgProgramList = new ArrayList<>();

        // Lookup cache: channels holds the rows for lastEpgChannelNumber and is reused while
        // consecutive programs share that number.
        int lastEpgChannelNumber = 0;
        List<Channel> channels = new ArrayList<>();
        for (final Epg program : programs) {
            final String startTimeStr = program.getStartTime();
            final String endTimeStr = program.getEndTime();
            if (startTimeStr != null && !startTimeStr.isEmpty() && endTimeStr != null && !endTimeStr.isEmpty()) {
                try {
                    Date startTime = sdf.parse(startTimeStr);
                    Date endTime = sdf.parse(endTimeStr);

                    Date nowTime = new Date(System.currentTimeMillis());

                    long tmpStartTime = startTime.getTime();
                    TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
                    // The Paris offset is taken at the current instant, not at the program's time.
                    // Example: with a +2 h offset of 7,200,000 ms, a program read as 19:00 is
                    // stored as 21:00.
                    int offset = tz.getOffset(nowTime.getTime());
                    tmpStartTime += offset;

                    startTime = new Date(tmpStartTime);

                    long tmpEndTime = endTime.getTime();
                    TimeZone endTz = TimeZone.getTimeZone("Europe/Paris");
                    // Same zone and same instant as for the start, so both ends get the same shift
                    // and the duration is unchanged.
                    int endOffset = endTz.getOffset(nowTime.getTime());
                    tmpEndTime += endOffset;

                    endTime = new Date(tmpEndTime);
                    final long nbMinutes = RemoteUtils.minutesBetween(startTime, endTime);
                    final String iconUrl;
                    // Icon choice: the first media URL, else an image built from the first genre,
                    // else null.
                    if (!program.getMedia().isEmpty()) {
                        iconUrl = program.getMedia().get(0).getUrl();
                    } else {
                        if (!program.getProgramInfo().getGenre().isEmpty()) {
                            iconUrl = RemoteUtils.getProgramImageUrl(program.getProgramInfo().getGenre().get(0));
                        } else {
                            iconUrl = null;
                        }
                    }
                    final String broadcastGenre;
                    if (!program.getProgramInfo().getGenre().isEmpty()) {
                        broadcastGenre = program.getProgramInfo().getGenre().get(0);
                    } else {
                        broadcastGenre = null;
                    }
                    final int epgChannelNumber = program.getEpgChannelNumber();

                    // The database is queried only when the EPG number differs from the previous
                    // program's, so a list ordered by channel costs one query per channel.
                    if(lastEpgChannelNumber!=epgChannelNumber){
                        channels = channelDao.getChannelsByEpgNumber(program.getEpgChannelNumber());
                        lastEpgChannelNumber = epgChannelNumber;
                    }

                    // Several channels can share one EPG number; each gets its own copy of the
                    // program carrying its channel id.
                    if (!channels.isEmpty()) {
                        for (Channel channel : channels) {
                            epgProgramList.add(new EpgProgram(
                                    program.getEventId(),
                                    program.getLabel(),
                                    program.getTitle(),
                                    iconUrl,
                                    broadcastGenre,
                                    findGenre(broadcastGenre),
                                    startTime,
                                    endTime,
                                    nbMinutes,
                                    channel.getId()
                            ));
                        }
                    } else {
                        // Programs whose EPG number matches no channel are dropped.
                        Log.w(LOG_TAG, "dont have " + program.getEpgChannelNumber() + " in channel list");
                    }
                } catch (ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // Only this program is skipped; the loop carries on with the next one.
                    Log.e(LOG_TAG, "Cannot parse EPG times: "
                            + startTimeStr + " -> " + endTimeStr, e);
                }
            } else {
                Log.w(LOG_TAG, "startTime or endTime is null or empty");
            }
        }

        // Erase and save all
        epgDao.deleteAll();
        // Since the table was emptied first, programs from earlier fetches are gone even when this
        // response does not cover them.
        epgDao.insert(epgProgramList);
        Log.v(LOG_TAG, "Saved " + epgProgramList.size() + " programs in database");

        // Recording today's day makes loadEpg skip the fetch on later inits of the same day.
        AppPreferences.setLastRequestEpg(context, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        state = InitState.INITIALIZED;
        notifyListeners();
    }

    /**
     * Maps a broadcast label to its category by a case-insensitive search through every list in
     * genreMap; the first matching key in map iteration order wins. Returns Autre for a null or
     * empty label, an empty map, or no match. Example: if Sport lists Football, the label football
     * gives Sport.
     */
    private static String findGenre(String broadcastGenre) {
        if (!TextUtils.isEmpty(broadcastGenre) && !genreMap.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : genreMap.entrySet()) {
                for (String s : entry.getValue()) {
                    if (s.equalsIgnoreCase(broadcastGenre)) {
                        return entry.getKey();
                    }
                }
            }
        }
        return "Autre";
    }

    /**
     * Reads epg_genre.json into genreMap only while the map is empty, so later calls do no work.
     * It expects an object whose values are arrays of strings, such as {"Sport": ["Football",
     * "Rugby"]}; values that are not arrays and elements that are not strings are skipped. A
     * missing asset leaves the map empty, and an IOException is only logged.
     */
    private static void loadGenres(Context context) {
        if (genreMap.isEmpty()) {
            final String json = RemoteUtils.readAsset(context, "epg_genre.json");
            if (json != null) {
                try {
                    final JsonReader reader = new JsonReader(new StringReader(json));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();
                            final List<String> genres = new ArrayList<>();
                            while (reader.hasNext()) {
                                if (reader.peek() == JsonToken.STRING) {
                                    genres.add(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            // The list is already complete here because the inner loop has read
                            // every element of the array.
                            genreMap.put(name, genres);
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "Cannot parse categories", e);
                }
            }
        }
    }

    /**
     * Returns one EpgGenre per category key, each with count 0, in EpgGenre's natural order;
     * loading the genres first makes it work before any EPG fetch.
     */
    public static List<EpgGenre> getSortedGenres(final Context context) {
        loadGenres(context);
        final List<EpgGenre> genres = new ArrayList<>();
        for (final String key : genreMap.keySet()) {
            genres.add(new EpgGenre(key, 0));
        }
        Collections.sort(genres);
        return genres;
    }

    /**
     * A listener added after the last notification waits for the next init to notify, so callers
     * should check getState first. Vector's synchronized methods let adds from other threads
     * interleave with the drain loop.
     */
    public static void addListener(final InitListener listener) {
        listeners.add(listener);
    }

    public static InitState getState() {
        return state;
    }

    /**
     * Each listener is removed as it is called, so a second notification in the same init reaches
     * nobody, and one added meanwhile is called too.
     */
    private static void notifyListeners() {
        // Set here as well, so the paths that skip saveEpg (no fetch needed, empty answer,
        // failure) still report INITIALIZED.
        state = InitState.INITIALIZED;
        while (!listeners.isEmpty()) {
            // Each listener is taken off the list before it is called, so one that throws is not
            // left queued for a later notification.
            listeners.remove(0).onInitialized();
        }
    }

    /**
     * onInitialized runs on the thread that called init.
     */
    public interface InitListener {
        void onInitialized();
    }

    public enum InitState {
        INITIALIZING,
        INITIALIZED
    }
}
