/*
 * Reads and writes the app's settings, all kept in one private SharedPreferences file, through
 * static getters and setters that each take a Context. Every public method accepts a null context:
 * getters then return a fixed fallback and setters return without writing. Setters save with
 * commit(), which writes synchronously, and only log when it reports failure. The saved device
 * connection is the one entry keyed per network: getLastHubKey builds its key from the current
 * Wi-Fi SSID, so getConnectionInfo and setConnectionInfo read and write a separate device URI for
 * each network.
 */
package fr.allano.remote.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

public class AppPreferences {
    private static final String TAG = "AppPreferences";

    /**
     * Name of the single preferences file every method opens; values saved under another name are
     * not seen here.
     */
    private static final String PACKAGE_PREFERENCES = "fr.allano.remote.PREFERENCES";
    /**
     * Suffix appended to the per-network key from getLastHubKey, giving
     * last_hub_selected.Home-connection-info for an SSID of Home.
     */
    private static final String PREF_CONNECTION_INFO = "-connection-info";
    /**
     * Prefix of the per-network key; getLastHubKey adds a dot and the SSID to it.
     */
    private static final String PREF_LAST_RCU = "last_hub_selected";
    private static final String PREF_BYTEL_ACCOUNT = "bytel_account";
    private static final String PREF_BYTEL_PWD = "bytel_password";
    private static final String PREF_BYTEL_TOKEN = "bytel_token";
    private static final String PREF_ACCOUNT_EMAIL = "account_email";
    /**
     * Version the channels and EPG were last loaded with; EpgInitializer reloads both when this
     * differs from its own constant.
     */
    private static final String PREF_VERSION_CODE = "version_code";
    private static final String PREF_CONTROL_MODE = "control_mode";
    private static final String PREF_SCROLL_VIEW_COUNT = "scroll_view_count";
    /**
     * Day of year of the last successful EPG save, compared with today's day of year to decide
     * whether to fetch again.
     */
    private static final String PREF_LAST_REQUEST_EPG = "last_request_epg";
    private static final String PREF_VSTB = "vstb";
    private static final String PREF_LIVE = "live";
    /**
     * Analytics flags, each stored as its own boolean that reads as false until set.
     */
    private static final String PREF_ANALYTICS_NVIDIA = "analytics_nvidia";
    private static final String PREF_ANALYTICS_FREEBOX = "analytics_freebox";
    private static final String PREF_ANALYTICS_MIAMI = "analytics_miami";
    private static final String PREF_ANALYTICS_NEXUS = "analytics_nexus";
    private static final String PREF_ANALYTICS_OTHERS = "analytics_others";
    private static final String PREF_NOTIF = "print_notif";
    private static final String PREF_VIBRATION = "vibration";
    private static final String PREF_LAST_TRENDING = "last_trending";

    /*************************************************************************
     * GETTERS
     ************************************************************************/

    public static  DeviceInfo getConnectionInfo( Context context) {
        // Without a context there is nothing to read, so the connection is reported as absent.
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE);
        // The key depends on the current Wi-Fi network, so the same call can return a different
        // device, or null, after the phone changes network.
        String savedUri =
                preferences.getString(getLastHubKey(context) + PREF_CONNECTION_INFO, null);

        if (savedUri != null) {
            // The stored string is the device URI written by setConnectionInfo, parsed back into a
            // DeviceInfo.
            return DeviceInfo.fromUri(Uri.parse(savedUri));
        } else {
            return null;
        }
    }


    public static  String getBytelAccount( Context context) {
        // Falls back to the literal @isp.example both when nothing has been saved and when context
        // is null.
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getString(PREF_BYTEL_ACCOUNT, "@isp.example") : "@isp.example";
    }

    public static  String getBytelPassword( Context context) {
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getString(PREF_BYTEL_PWD, null) : null;
    }

    public static  String getBytelToken( Context context) {
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getString(PREF_BYTEL_TOKEN, null) : null;
    }

    public static  String getAccountEmail( Context context) {
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getString(PREF_ACCOUNT_EMAIL, null) : null;
    }

    public static  int getVersionCode( Context context) {
        // 0 until the first init stores a version, so a fresh install differs from the version
        // EpgInitializer compares with and triggers a full load.
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getInt(PREF_VERSION_CODE, 0) : 0;
    }

    public static  int getControlMode( Context context) {
        // Returns 8 when no mode has been saved and 0 when context is null.
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getInt(PREF_CONTROL_MODE, 8) : 0;
    }

    public static  int getScrollViewCount( Context context) {
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getInt(PREF_SCROLL_VIEW_COUNT, 0) : 0;
    }

    public static  int getLastRequestEpg( Context context) {
        // -1 when never saved; a day of year runs from 1 to 366, so -1 never equals today and
        // forces an EPG fetch.
        return context != null ? context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getInt(PREF_LAST_REQUEST_EPG, -1) : -1;
    }

    public static  boolean isVstb( Context context) {
        // The boolean getters share one form: false for a null context and false for a key that
        // was never written.
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_VSTB, false);
    }

    public static  boolean isLive( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_LIVE, false);
    }

    public static  boolean isAnalyticsNvidia( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_ANALYTICS_NVIDIA, false);
    }

    public static  boolean isAnalyticsFreebox( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_ANALYTICS_FREEBOX, false);
    }

    public static  boolean isAnalyticsMiami( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_ANALYTICS_MIAMI, false);
    }

    public static  boolean isAnalyticsNexus( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_ANALYTICS_NEXUS, false);
    }

    public static  boolean isAnalyticsOthers( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_ANALYTICS_OTHERS, false);
    }

    public static  boolean isPrintNotif( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_NOTIF, false);
    }

    public static  boolean isVibration( Context context) {
        return context != null && context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_VIBRATION, false);
    }

    /*************************************************************************
     * SETTERS
     ************************************************************************/

    public static  void setConnectionInfo( Context context, DeviceInfo connectionInfo) {
        // Nothing is written without a context; getLastHubKey also needs a non-null context.
        if (context == null) {
            return;
        }
        // Computed from the network at save time, so the device is stored for the Wi-Fi the phone
        // is on right now.
        String lastHubKey = getLastHubKey(context);
        // Every method fetches the preferences by name; Android returns one shared instance per
        // name within the process, so all readers see these writes.
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        if (connectionInfo == null) {
            // Putting null for a key is the same as removing it, so a null connectionInfo forgets
            // the device for the current network only.
            editor.putString(lastHubKey + PREF_CONNECTION_INFO, null);
        } else {
            editor.putString(lastHubKey + PREF_CONNECTION_INFO, connectionInfo.getUri().toString());
        }
        // commit blocks until the write is done and returns false on failure; the failure is only
        // logged and the caller is not told.
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save device info!");
        }
    }

    /**
     * Builds the per-network key prefix: last_hub_selected. followed by the SSID, or just
     * last_hub_selected. when no Wi-Fi info is available. For an SSID of Home the result is
     * last_hub_selected.Home. The context must not be null, since getApplicationContext is called
     * on it.
     */
    private static String getLastHubKey( Context context) {
        WifiInfo wifiInfo = null;
        // The Wi-Fi service is looked up on the application context; a missing service leaves
        // wifiInfo null and selects the shared fallback key.
        if (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return wifiInfo != null ?
            PREF_LAST_RCU + "." + wifiInfo.getSSID() :
            PREF_LAST_RCU + ".";
    }

    /**
     * Same shape as every setter below: return on a null context, put one value, commit, and log a
     * failed commit.
     */
    public static  void setControlMode( Context context, int controlMode) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(PREF_CONTROL_MODE, controlMode);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save control mode");
        }
    }

    public static  void setScrollViewCount( Context context, int scrollViewCount) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(PREF_SCROLL_VIEW_COUNT, scrollViewCount);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save scroll_view_count");
        }
    }

    public static  void setLastRequestEpg( Context context, int day) {
        if (context == null) {
            // Unlike the other setters, a null context is logged here; without this save the next
            // init fetches the EPG again.
            Log.e(TAG, "Failed to save last_request_epg because context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        // day is expected to be a Calendar.DAY_OF_YEAR value, the form getLastRequestEpg is
        // compared in.
        editor.putInt(PREF_LAST_REQUEST_EPG, day);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save last_request_epg");
        }
    }

    public static  void setPrintNotif( Context context, boolean printNotif) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_NOTIF, printNotif);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save print notif");
        }
    }

    public static  void setVersionCode( Context context, int versionCode) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        // EpgInitializer writes its constant version here after loading, which marks the channels
        // and EPG as current.
        editor.putInt(PREF_VERSION_CODE, versionCode);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save version code");
        }
    }

    public static  void setVibration( Context context, boolean vibration) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_VIBRATION, vibration);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save print vibration");
        }
    }

    public static  void setVstb( Context context, boolean vstb) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_VSTB, vstb);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save vstb");
        }
    }

    public static  void setLive( Context context, boolean live) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_LIVE, live);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save live");
        }
    }

    /**
     * A null lastTrending removes the key, as with any putString of null.
     */
    public static  void setLastTrending( Context context, String lastTrending) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_LAST_TRENDING, lastTrending);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save last_trending");
        }
    }

    public static void setAccountEmail(Context context, String accountEmail) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_ACCOUNT_EMAIL, accountEmail);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save account_email");
        }
    }

    public static  void setBytelAccount( Context context, String bytelAccount) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        // Replaces the @isp.example fallback that getBytelAccount returns before anything is
        // saved; passing null removes the key and brings that fallback back.
        editor.putString(PREF_BYTEL_ACCOUNT, bytelAccount);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save bytel_account");
        }
    }

    public static void setBytelPassword( Context context, String bytelPassword) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_BYTEL_PWD, bytelPassword);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save bytel_password");
        }
    }

    public static  void setBytelToken( Context context, String bytelToken) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        // A null token removes the key, after which getBytelToken returns null.
        editor.putString(PREF_BYTEL_TOKEN, bytelToken);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save bytel_token");
        }
    }

    public static  void setAnalyticsNvidia( Context context, boolean analyticsNvidia) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        // Each analytics flag has its own key, so setting one leaves the others unchanged.
        editor.putBoolean(PREF_ANALYTICS_NVIDIA, analyticsNvidia);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save analytics_nvidia");
        }
    }

    public static  void setAnalyticsFreebox( Context context, boolean analyticsFreebox) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_ANALYTICS_FREEBOX, analyticsFreebox);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save analytics_freebox");
        }
    }

    public static  void setAnalyticsNexus( Context context, boolean analyticsNexus) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_ANALYTICS_NEXUS, analyticsNexus);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save analytics_nexus");
        }
    }

    public static  void setAnalyticsMiami( Context context, boolean analyticsMiami) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_ANALYTICS_MIAMI, analyticsMiami);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save analytics_miami");
        }
    }

    public static  void setAnalyticsOthers( Context context, boolean analyticsOthers) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_ANALYTICS_OTHERS, analyticsOthers);
        if (!editor.commit()) {
            Log.e(TAG, "Failed to save analytics_others");
        }
    }
}
