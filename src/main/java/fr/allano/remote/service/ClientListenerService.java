/*
 * Android service that keeps one connection to a TV through the remote library's Device and sits
 * between the app's screens and that TV. onStartCommand posts message 2 to a background handler
 * thread, which runs connectToDevice using the DeviceInfo saved in AppPreferences. Events from the
 * device reach deviceListener, which logs analytics, updates connectionState and the notification,
 * then re-posts each event to the single clientListener on the main thread after a 700 ms delay.
 * In the other direction, screens get the instance through LocalBinder and call the
 * ImeInputConnection, key, voice and pairing methods, which forward to the device only when one
 * exists (and, for most, only when it is connected). The fields device, connectedDeviceInfo and
 * configurationRequested are shared between the background connect step and the main-thread
 * callers and callbacks.
 */
package fr.allano.remote.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.crashlytics.android.Crashlytics;
import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.RemoteApplication;
import fr.allano.remote.activity.RemoteActivity;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.ime.ImeInputConnection;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.NotificationHelper;
import fr.allano.remote.helper.RemoteUtils;

import java.util.List;
import java.util.Map;

/**
 * Every text-editing method follows one pattern: forward to the device when it is non-null and
 * connected, otherwise log a warning and return false, null or 0.
 */
public class ClientListenerService extends Service implements ImeInputConnection {

    private static final String TAG = ClientListenerService.class.getSimpleName();
    /**
     * Gates only the debug and info logs; the "Not connected" warnings are logged whatever its
     * value.
     */
    private static boolean debugLogging = true;

    /**
     * CONNECTING is the starting value. deviceListener sets CONNECTED, DISCONNECTED and
     * NO_CONNECTION; disconnect() leaves the value unchanged.
     */
    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        NO_CONNECTION
    }

    /**
     * Binder used by Activity to interact with service
     */
    private Binder binder = new LocalBinder();
    /**
     * There is a single UI listener. setDeviceListener replaces it, and null means no screen is
     * attached, which changes how pairing requests are handled.
     */
    private Device.Listener clientListener = null;

    /**
     * The listener handed to Device.from; built in the constructor, so it exists before any device
     * is created, unlike clientListener which may be null.
     */
    private Device.Listener deviceListener;

    /**
     * Saved info the current device was built from. connectToDevice compares it with the saved
     * preferences to decide whether to reuse the connection; disconnect and onDisconnected reset
     * it to null.
     */
    private DeviceInfo connectedDeviceInfo;
    private Device device;
    /**
     * Set by requestConfiguration and not cleared anywhere in this class, so once set, every
     * device built later by connectToDevice is asked for its configuration.
     */
    private boolean configurationRequested;
    private HandlerThread handlerThread;
    /**
     * Created in onCreate on handlerThread; onStartCommand uses it, which works because Android
     * calls onCreate before the first onStartCommand.
     */
    private Handler commandHandler;

    private ConnectionState connectionState = ConnectionState.CONNECTING;

    /**
     * Main-thread handler, used both as the handler given to Device.from and to delay event
     * delivery to clientListener.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered in onCreate for the KILL_SERVICE action. It clears the service reference held by
     * RemoteApplication, stops the service and removes the notification; stopSelf leads to
     * onDestroy, which unregisters this receiver.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (debugLogging) {
                Log.d("OnWifiChangedService", "Service killed from intent.");
            }

            RemoteApplication.setService(null);

            stopSelf();
            cancelNotification();
        }
    };

    /**
     * The instance registers itself with RemoteApplication as soon as it is constructed, before
     * onCreate runs.
     */
    public ClientListenerService() {
        RemoteApplication.setService(this);

        deviceListener = new Device.Listener() {
            @Override
            public void onConnecting(Device device) {
                // Analytics is sent only when the device, its info and its name are all present.
                // The state change and dispatch below run even when this check fails; the same
                // guard repeats in the handlers below.
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.CONNECTING.name(), null);
                }

                if (debugLogging) {
                    Log.d("ATVRemote.Service", "Client connecting!");
                }

                connectionState = ConnectionState.CONNECTING;
                // The notification is hidden while a connection is in progress and shown again
                // only by onConnected.
                hideNotification();

                if (clientListener != null) {
                    // The lambda reads the clientListener field when it runs 700 ms later, so the
                    // event goes to whichever listener is set at that moment.
                    dispatchDelayed(() -> clientListener.onConnecting(device));
                }
            }

            @Override
            public void onConnected(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    String name = device.getDeviceInfo().getName().toString();
                    Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.CONNECTED.name(), null);

                    // Send analytics on unique pairing / connexion (once by model)
                    switch (RemoteUtils.detectDeviceBrand(device.getDeviceInfo())) {
                        case freebox:
                            if (!AppPreferences.isAnalyticsFreebox(ClientListenerService.this)) {
                                Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.PAIRING_UNIQUE.name(), null);
                                AppPreferences.setAnalyticsFreebox(ClientListenerService.this, true);
                            }
                            break;
                        case arcadyan:
                            if (!AppPreferences.isAnalyticsMiami(ClientListenerService.this)) {
                                Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.PAIRING_UNIQUE.name(), null);
                                AppPreferences.setAnalyticsMiami(ClientListenerService.this, true);
                            }
                            break;
                        case nvidia:
                            if (!AppPreferences.isAnalyticsNvidia(ClientListenerService.this)) {
                                Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.PAIRING_UNIQUE.name(), null);
                                AppPreferences.setAnalyticsNvidia(ClientListenerService.this, true);
                            }
                            break;
                        case asus:
                            if (!AppPreferences.isAnalyticsNexus(ClientListenerService.this)) {
                                Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.PAIRING_UNIQUE.name(), null);
                                AppPreferences.setAnalyticsNexus(ClientListenerService.this, true);
                            }
                            break;
                        default:
                            if (!AppPreferences.isAnalyticsOthers(ClientListenerService.this)) {
                                Analytics.getInstance(ClientListenerService.this).sendEvent(name, RemoteEvent.PAIRING_UNIQUE.name(), null);
                                AppPreferences.setAnalyticsOthers(ClientListenerService.this, true);
                            }
                            break;
                    }
                }

                if (debugLogging) {
                    Log.d("ATVRemote.Service", "Client connected!");
                }
                // The state is set before showNotification and before the delayed dispatch, so
                // getConnectionState already reports CONNECTED when the screen receives
                // onConnected.
                connectionState = ConnectionState.CONNECTED;
                showNotification();

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onConnected(device));
                }
            }

            @Override
            public void onDisconnected(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.DISCONNECTED.name(), null);
                }

                if (debugLogging) {
                    Log.d("ATVRemote.Service", "Client disconnect!");
                }

                connectionState = ConnectionState.DISCONNECTED;
                // The qualified name is needed because the parameter named device hides the field.
                // Clearing both fields means the next connectToDevice builds a fresh device.
                ClientListenerService.this.device = null;
                connectedDeviceInfo = null;

                hideNotification();

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onDisconnected(device));
                }
            }

            @Override
            public void onConnectFailed(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.CONNECTION_FAILED.name(), null);
                }

                if (debugLogging) {
                    Log.d("ATVRemote.Service", "Connection to client failed!");
                }

                // On failure the state becomes NO_CONNECTION and the service stops itself. The
                // device field is not cleared here; onDestroy's disconnect handles it.
                connectionState = ConnectionState.NO_CONNECTION;

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onConnectFailed(device));
                }
                stopSelf();
            }

            @Override
            public void onConfigureSuccess(Device device) {
                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onConfigureSuccess(device));
                }
            }

            @Override
            public void onConfigureFailure(Device device, int errorCode) {
                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onConfigureFailure(device, errorCode));
                }
            }

            // Asset and bug-report events are received but not handled or forwarded.
            @Override
            public void onAsset(Device device, String id, Map<String, String> map, byte[] bytes) {

            }

            @Override
            public void onDeveloperStatus(Device device, boolean hasDeveloperStatus) {
                if (debugLogging) {
                    Log.w(TAG, "onDeveloperStatus " + hasDeveloperStatus);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onDeveloperStatus(device, hasDeveloperStatus));
                }
            }

            @Override
            public void onBugReportStatus(Device device, int status) {
            }

            @Override
            public void onHideIme(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.HIDE_IME.name(), null);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onHideIme(device));
                }
            }

            @Override
            public void onPairingRequired(Device device) {
                // Pairing needs a screen to enter the secret. With no listener attached, the saved
                // connection info is erased and pairing is cancelled, so connectToDevice returns
                // false until new info is saved.
                if (clientListener != null) {
                    if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                        Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.PAIRING.name(), null);
                    }

                    if (debugLogging) {
                        Log.d("ATVRemote.Service", "Pairing Required !");
                    }

                    dispatchDelayed(() -> clientListener.onPairingRequired(device));
                } else {
                    AppPreferences.setConnectionInfo(getApplicationContext(), null);
                    cancelPairing();
                }
            }

            @Override
            public void onShowIme(Device device, EditorInfo editorInfo, boolean restarting, ExtractedText extractedText) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.SHOW_IME.name(), null);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onShowIme(device, editorInfo, restarting, extractedText));
                }
            }

            @Override
            public void onStartVoice(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.START_VOICE.name(), null);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onStartVoice(device));
                }
            }

            @Override
            public void onStopVoice(Device device) {
                if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null) {
                    Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.STOP_VOICE.name(), null);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onStopVoice(device));
                }
            }

            @Override
            public void onCompletionInfo(Device device, CompletionInfo[] completionInfos) {
                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onCompletionInfo(device, completionInfos));
                }
            }

            @Override
            public void onVoiceSoundLevel(Device device, int level) {
                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onVoiceSoundLevel(device, level));
                }
            }

            @Override
            public void onException(Device device, Exception e) {
                if (debugLogging) {
                    Log.w("ATVRemote.Service", "Got an exception ", e);
                }

                if (clientListener != null) {
                    dispatchDelayed(() -> clientListener.onException(device, e));
                }
            }
        };
    }

    /**
     * Runs only on KitKat and later, and only when the notification preference is on. It starts
     * NotificationService and posts the notification built by NotificationHelper under
     * NOTIFICATION_ID.
     */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppPreferences.isPrintNotif(this)) {
            Intent intentService = new Intent(this, NotificationService.class);
            startService(intentService);
            // Build Notif
            Notification notification = NotificationHelper.buildNotification(this, null);
            // Send Notification
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NotificationHelper.NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * The manufacturer is detected from the saved connection info, not from the live device. For
     * the manufacturer compared below, the notification service and notification are left in
     * place.
     */
    private void hideNotification() {
        // Check connected device
        DeviceInfo deviceInfo = AppPreferences.getConnectionInfo(this);
        Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(deviceInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && manufacturer != Manufacturer.freebox) {
            Intent intentService = new Intent(this, NotificationService.class);
            stopService(intentService);
            NotificationHelper.cancel(this);
        }
    }

    /**
     * Matches running services by this class's fully qualified name; the Integer.MAX_VALUE limit
     * asks for every running service.
     */
    public static boolean isServiceRunning(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo != null && ClientListenerService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void dispatchDelayed(Runnable runnable) {
        // Posts to the main looper, so listener callbacks always run on the UI thread, 700 ms
        // after the device event.
        mainHandler.postDelayed(runnable, 700);
    }

    /**
     * Runs on the background handler thread, not the main thread. It returns true when already
     * connected to the saved device or when a new connection was started, and false when nothing
     * is saved or the device cannot be built. Any other device, connected to a different saved
     * target or not connected yet, is dropped first.
     */
    private boolean connectToDevice() {
        DeviceInfo deviceInfo = AppPreferences.getConnectionInfo(getApplicationContext());

        // The existing connection is reused only if it is live and points to the same saved info.
        // Otherwise the old device, even one still connecting, is disconnected before a new one is
        // built.
        if (device != null) {
            if (device.isConnected() && connectedDeviceInfo != null && connectedDeviceInfo.equals(deviceInfo)) {
                if (debugLogging) {
                    Log.v("ATVRemote.Service", "Already connected to " + deviceInfo);
                }
                return true;
            } else {
                if (debugLogging) {
                    Log.v("ATVRemote.Service", "Disconnect from another device " + connectedDeviceInfo);
                }
                disconnect();
            }
        }
        // Assigned before the null check, so when nothing is saved the field ends up null as well.
        connectedDeviceInfo = deviceInfo;

        if (connectedDeviceInfo == null) {
            return false;
        }

        if (debugLogging) {
            Log.d("ATVRemote.Service", "Connecting to " + connectedDeviceInfo);
        }

        try {
            // Built with the main handler. A NullPointerException here is reported to Crashlytics
            // and gives false; device stays null while connectedDeviceInfo keeps the saved info.
            device = Device.from(getApplicationContext(), connectedDeviceInfo, deviceListener, mainHandler);
            // Repeats a configuration request made before this device existed; see
            // requestConfiguration.
            if (configurationRequested) {
                device.requestConfiguration();
            }
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            return false;
        }
        if (debugLogging) {
            Log.d("ATVRemote.Service", "Client " + device.isConnected() + " to " + connectedDeviceInfo);
        }
        return true;
    }

    /**
     * Requires only a device, not a live connection, because pairing takes place before the
     * connection is established.
     */
    public void cancelPairing() {
        if (device != null) {
            device.cancelPairing();
        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot cancel pairing");
        }
    }

    /** Asks the current TV for its configuration, and each TV that connectToDevice connects to later. */
    public void requestConfiguration() {
        configurationRequested = true;
        if (device != null) {
            device.requestConfiguration();
        }
    }

    @Override
    public boolean beginBatchEdit() {
        // A batch edit needs the matching endBatchEdit later; that call is forwarded only if the
        // device is still connected then.
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "beginBatchEdit");
            }
            device.beginBatchEdit();
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send beginBatchEdit");
            return false;
        }
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, String.format("commitCompletion %s", text));
            }
            device.commitCompletion(text);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send commitCompletion");
            return false;
        }
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "commitText " + text + " " + newCursorPosition);
            }
            device.commitText(text, newCursorPosition);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send commit text");
            return false;
        }
    }

    /**
     * This method, setComposingRegion and setSelection always return false and never contact the
     * device.
     */
    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        return false;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "deleteSurroundingText " + beforeLength + " " + afterLength);
            }
            device.deleteSurroundingText(beforeLength, afterLength);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send delete surrounding text");
            return false;
        }
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return false;
    }

    @Override
    public boolean setSelection(int start, int end) {
        return false;
    }

    @Override
    public boolean endBatchEdit() {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "endBatchEdit");
            }
            device.endBatchEdit();
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send endBatchEdit");
            return false;
        }
    }

    @Override
    public boolean finishComposingText() {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "finishComposingText");
            }
            device.finishComposingText();
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send finishComposingText");
            return false;
        }
    }

    /**
     * Clears both fields so connectToDevice builds a new device next time. connectionState is not
     * changed here; only deviceListener callbacks change it.
     */
    public void disconnect() {
        if (device != null) {
            Log.v("ATVRemote.Service", "disconnect");
            device.disconnect();
            connectedDeviceInfo = null;
            device = null;
        }
    }

    /**
     * Returns 0, meaning no caps mode, when no device is connected.
     */
    @Override
    public int getCursorCapsMode(int reqModes) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "getCursorCapsMode " + reqModes);
            }
            return device.getCursorCapsMode(reqModes);
        } else {
            Log.w(TAG, "Not connected, cannot getCursorCapsMode");
            return 0;
        }
    }

    /**
     * Returns null when there is no connected device. The three text getters below do the same, so
     * callers must check for null.
     */
    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "getExtractedText " + request + " " + flags);
            }
            return device.getExtractedText(request, flags);
        } else {
            Log.w(TAG, "Not connected, cannot getExtractedText");
            return null;
        }
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "getSelectedText " + flags);
            }
            return device.getSelectedText(flags);
        } else {
            Log.w(TAG, "Not connected, cannot getSelectedText");
            return null;
        }
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "getTextAfterCursor " + n + " " + flags);
            }
            return device.getTextAfterCursor(n, flags);
        } else {
            Log.w(TAG, "Not connected, cannot getTextAfterCursor");
            return null;
        }
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "getTextBeforeCursor " + n + " " + flags);
            }
            return device.getTextBeforeCursor(n, flags);
        } else {
            Log.w(TAG, "Not connected, cannot getTextBeforeCursor");
            return null;
        }
    }

    /**
     * Cancels only the notification through NotificationHelper; unlike hideNotification it does
     * not stop NotificationService.
     */
    public void cancelNotification() {
        NotificationHelper.cancel(this);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Forwards the interactive flag through the device's isInteractive call; nothing is sent while
     * disconnected.
     */
    public void setActive(boolean interactive) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i("ATVRemote.Service", "interactive " + interactive);
            }
            device.isInteractive(interactive);

        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot send interactive " + interactive);
        }
    }

    @Override
    public boolean isVoiceActive() {
        // False when there is no device or no connection, so voice can only be active on a live
        // connection.
        return device != null && device.isConnected() && device.isVoiceRecording();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (debugLogging) {
            Log.d("ATVRemote.Service", "Service created! ");
        }

        // Create background handler and thread
        handlerThread = new HandlerThread("AndroidTV.Handler");
        handlerThread.start();
        // All messages run one at a time on the background thread, so connection attempts from
        // repeated start commands never overlap one another.
        commandHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 only logs, message 2 starts the connection, and any other value is
                    // ignored. In this class only message 2 is sent, by onStartCommand.
                    case 1: {
                        if (debugLogging) {
                            Log.v("ATVRemote.Service", "Initializing");
                        }
                        break;
                    }
                    case 2: {
                        if (debugLogging) {
                            Log.v("ATVRemote.Service", "Start client");
                        }
                        // The boolean result is ignored; failure shows up only through the logs
                        // and the state left in the fields.
                        connectToDevice();
                        break;
                    }
                    default: {
                        // Do Nothing!
                        if (debugLogging) {
                            Log.v("ATVRemote.Service", "Do Nothing");
                        }
                        break;
                    }
                }
            }
        };

        // Register kill Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("fr.allano.remote.KILL_SERVICE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(killReceiver, filter);

        // Initialize Bbox API
        try {
            // The external API is set up with the app id and secret from string resources. Any
            // exception is reported to Crashlytics and does not stop the service from being
            // created.
            fr.allano.bboxapi.BboxApi.initialize(this, getString(R.string.app_id), getString(R.string.app_secret), null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        if (debugLogging) {
            Log.d("ATVRemote.Service", "onDestroy");
        }

        // The order matters: the receiver is removed, the notification cleared and the device
        // disconnected on the main thread, and then the handler thread is quit. Quitting it
        // discards connect messages that have not run yet.
        unregisterReceiver(killReceiver);
        cancelNotification();
        disconnect();
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debugLogging) {
            Log.d("ATVRemote.Service", "onStartCommand");
        }
        // Each start command queues a new connection attempt. If the saved device is already
        // connected it is reused, so repeated starts are harmless.
        commandHandler.sendEmptyMessage(2);
        // The service is promoted to foreground only when the notification preference is on;
        // otherwise it runs as a plain started service.
        if (AppPreferences.isPrintNotif(this)) {
            Intent notificationIntent = Intent.makeMainActivity(new ComponentName(this, RemoteActivity.class));
            // Tapping the notification opens RemoteActivity as the main launcher activity; request
            // code 1 and flags 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    1, notificationIntent, 0);
            //noinspection deprecation
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, createNotificationChannel()) : new Notification.Builder(this);
            Notification notification = builder
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .build();
            // startId is reused as the foreground notification id, so each start command posts
            // under a different id.
            startForeground(startId, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which triggers
        // another connection attempt.
        return START_STICKY;
    }

    /**
     * Called only from the Android O and later branch of onStartCommand. Creating a channel whose
     * id already exists leaves it in place, so calling this on every start is harmless.
     */
    private String createNotificationChannel () {
        String channelId = "bytel-remote";
        String channelName = getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The device connection is dropped when the last client unbinds, even though the started
        // service keeps running.
        disconnect();

        if (debugLogging) {
            Log.d("ATVRemote.Service", "onUnbind Service reports status: " + connectionState);
        }

        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "performEditorAction " + actionCode);
            }
            device.performEditorAction(actionCode);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send perform editor action");
            return false;
        }
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        if (device != null && device.isConnected()) {
            device.requestCursorUpdates(cursorUpdateMode);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send requestCursorUpdates");
            return false;
        }
    }

    @Override
    public void sendKeyEvent(int keyCode, int action) {
        // The key is sent first; analytics then records the key code, but only when the device
        // name is non-empty.
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i("ATVRemote.Service", "sendKeyEvent " + keyCode + " " + action);
            }
            device.sendKeyEvent(keyCode, action);

            if (device.getDeviceInfo() != null && device.getDeviceInfo().getName() != null && !TextUtils.isEmpty(device.getDeviceInfo().getName())) {
                Analytics.getInstance(ClientListenerService.this).sendEvent(device.getDeviceInfo().getName().toString(), RemoteEvent.SEND_KEY_EVENT.name(), String.valueOf(keyCode));
            }
        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot send key event " + keyCode + " " + action);
        }
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i(TAG, "setComposingText " + text + " " + newCursorPosition);
            }
            device.setComposingText(text, newCursorPosition);
            return true;
        } else {
            Log.w(TAG, "Not connected, cannot send set composing text");
            return false;
        }
    }

    /**
     * Like cancelPairing, this needs only a device, not a connection, since the secret is entered
     * while pairing.
     */
    public void setPairingSecret(String secret) {
        if (device != null) {
            device.setPairingSecret(secret);
        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot set pairing secret");
        }
    }

    public void setDeviceListener(Device.Listener listener) {
        // Replaces the single UI listener; passing null detaches the screen and makes
        // onPairingRequired cancel pairing.
        clientListener = listener;
    }

    @Override
    public void startVoice() {
        // A local copy ensures the null check, the connection check and the call all use the same
        // object even if the field changes on another thread.
        Device device = this.device;
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i("ATVRemote.Service", "startVoice");
            }
            device.startVoice();
        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot send start voice");
        }
    }

    @Override
    public void sendPrivateIntent(Intent intent) {
        if (device != null && device.isConnected()) {
            if (debugLogging) {
                Log.i("ATVRemote.Service", "sendIntent");
            }

            device.sendIntent(intent);
        } else {
            Log.w("ATVRemote.Service", "Not connected, cannot send intent");
        }
    }

    public Device getDevice() {
        // Null before a connection attempt, after disconnect, and after an onDisconnected
        // callback.
        return device;
    }

    /**
     * Service binder inner class.
     */
    public class LocalBinder extends Binder {
        /**
         * @return Service instance
         */
        public ClientListenerService getService() {
            // Returns the running service itself, so bound activities call its methods directly in
            // the same process.
            return ClientListenerService.this;
        }
    }
}
