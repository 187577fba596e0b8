/*
 * Carries out launcher shortcuts on the connected TV device through the shared
 * ClientListenerService held by RemoteApplication. onStartCommand reads the extras directly: an
 * Integer "EXTRAS_CHANNEL" tunes a channel, and otherwise a String "EXTRAS_CPM" launches an app
 * component. Channel tuning picks one of three paths from the device name, preferences and
 * detected brand. It sends either a view intent with a channel URI or a sequence of digit key
 * presses. Repeated digits are sent through a shared Handler with delays, so the device sees them
 * as separate presses.
 */
package fr.allano.remote.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.RemoteApplication;
import fr.allano.remote.common.Analytics;
import fr.allano.remote.common.RemoteEvent;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.helper.AppPreferences;
import fr.allano.remote.helper.RemoteUtils;

public class ShortcutService extends IntentService {

    private final static String TAG = ShortcutService.class.getSimpleName();
    /**
     * Created when the service is constructed, so it is bound to that thread's looper; delayed
     * digit taps run there, and 268 clears them.
     */
    private final Handler handler = new Handler();

    public ShortcutService() {
        super("ShortcutService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is done directly in onStartCommand rather than in onHandleIntent, and NOT_STICKY
        // means a killed service is not restarted with a null intent.
        if (intent == null || intent.getExtras() == null) return START_NOT_STICKY;
        Bundle extras = intent.getExtras();
        // The channel extra is checked first, so when both extras are present only the channel is
        // launched.
        if (extras.get("EXTRAS_CHANNEL") != null && extras.get("EXTRAS_CHANNEL") instanceof Integer) {
            launchChannel(extras.getInt("EXTRAS_CHANNEL"));
        } else if (extras.get("EXTRAS_CPM") != null && extras.get("EXTRAS_CPM") instanceof String) {
            launchApp(extras.getString("EXTRAS_CPM"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unlike launchApp, this needs only a non-null service, not a CONNECTED state, before sending.
     */
    private void launchChannel(int channel) {
        final ClientListenerService service = RemoteApplication.getService();
        if (service != null) {
            final DeviceInfo info = RemoteApplication.getConnectedDeviceInfo();
            // The analytics event is sent only when the device info, its URI and its name are all
            // present; tuning continues either way.
            if (info != null && info.getUri() != null && info.getName() != null)
                Analytics.getInstance(this).sendEvent(info.getName().toString(), RemoteEvent.CHANNELS_LAUNCH_SHORTCUT.name(), String.valueOf(channel));

            String deviceName = (info != null && info.getName() != null ? info.getName().toString() : "");
            // A device counts as this kind when its name contains "vstb" or when the preference
            // forces it, even if no device info exists.
            if (deviceName.contains("vstb") || AppPreferences.isVstb(this)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                intent.setComponent(ComponentName.unflattenFromString("fr.allano.tv.androidtv/.MainActivity"));
                intent.setData(android.net.Uri.parse("content://android.media.tv/channel/" + channel + "#" + channel));
                service.sendPrivateIntent(intent);
            } else {
                Manufacturer manufacturer = RemoteUtils.detectDeviceBrand(info);
                if (manufacturer == Manufacturer.arcadyan) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setComponent(ComponentName.unflattenFromString("com.ifeelsmart.smartui/com.ifeelsmart.common.IFSNativeActivity"));
                    intent.setData(android.net.Uri.parse("smartui://play_livetv/" + channel));
                    service.sendPrivateIntent(intent);
                } else {
                    // Every brand except freebox first gets a TV key press to switch to live TV
                    // before the digits.
                    if (manufacturer != Manufacturer.freebox) {
                        service.sendKeyEvent(KeyEvent.KEYCODE_TV, KeyEvent.ACTION_DOWN);
                        service.sendKeyEvent(KeyEvent.KEYCODE_TV, KeyEvent.ACTION_UP);
                    }

                    // A single digit is one press, e.g. channel 5 sends KEYCODE_0 + 5. A negative
                    // channel maps to KEYCODE_UNKNOWN.
                    if (channel < 10) {
                        int key = digitToKeyCode(channel);
                        service.sendKeyEvent(key, KeyEvent.ACTION_DOWN);
                        service.sendKeyEvent(key, KeyEvent.ACTION_UP);
                    } else {
                        if (channel < 100) {
                            int firstKey = digitToKeyCode(channel / 10);
                            int secondKey = digitToKeyCode(channel % 10);
                            service.sendKeyEvent(firstKey, KeyEvent.ACTION_DOWN);
                            service.sendKeyEvent(firstKey, KeyEvent.ACTION_UP);
                            // The same digit twice, e.g. 44, sends the first 4 now and the second
                            // after 150 ms, so the device does not merge the two presses; 23 is
                            // sent as two immediate presses.
                            if (firstKey == secondKey) {
                                handler.postDelayed(() -> tapRepeatKey(service, secondKey), 150);
                            } else {
                                service.sendKeyEvent(secondKey, KeyEvent.ACTION_DOWN);
                                service.sendKeyEvent(secondKey, KeyEvent.ACTION_UP);
                            }
                        } else {
                            // The channel is split as hundreds, tens and units, e.g. 112 gives 1,
                            // 1, 2. From 1000 up, channel / 100 exceeds 9, so firstKey becomes
                            // KEYCODE_UNKNOWN.
                            int firstKey = digitToKeyCode(channel / 100);
                            int secondKey = digitToKeyCode(channel % 100 / 10);
                            int thirdKey = digitToKeyCode(channel % 10);
                            if (firstKey != KeyEvent.KEYCODE_0) {
                                service.sendKeyEvent(firstKey, KeyEvent.ACTION_DOWN);
                                service.sendKeyEvent(firstKey, KeyEvent.ACTION_UP);
                            }

                            // Drops any tap still pending from an earlier shortcut before new
                            // delayed taps are scheduled; the two-digit path does not do this.
                            handler.removeCallbacksAndMessages(null);
                            if (firstKey == secondKey) {
                                handler.postDelayed(() -> tapSecondKey(service, secondKey), 150);
                            } else {
                                service.sendKeyEvent(secondKey, KeyEvent.ACTION_DOWN);
                                service.sendKeyEvent(secondKey, KeyEvent.ACTION_UP);
                            }
                            // The third digit is delayed to 300 ms when it repeats the second
                            // digit, or when the second digit was itself delayed, so it always
                            // lands after the second. For 112, the second 1 goes at 150 ms and the
                            // 2 at 300 ms; for 100, the first 0 is immediate and the last 0 goes
                            // at 300 ms.
                            if (secondKey == thirdKey || firstKey == secondKey) {
                                handler.postDelayed(() -> tapThirdKey(service, thirdKey), 300);
                            } else {
                                service.sendKeyEvent(thirdKey, KeyEvent.ACTION_DOWN);
                                service.sendKeyEvent(thirdKey, KeyEvent.ACTION_UP);
                            }
                        }
                    }
                }
            }
        } else {
            Log.w(TAG, "No device connected");
            // The toast is posted to the main looper because onStartCommand may not run where UI
            // calls are expected.
            new Handler(getMainLooper()).post(this::showNotConnectedToast);
        }
    }

    /**
     * Sends one complete press; used as a delayed handler callback so that a repeated digit
     * reaches the device as a separate press.
     */
    private static void tapRepeatKey(ClientListenerService service, int key) {
        service.sendKeyEvent(key, KeyEvent.ACTION_DOWN);
        service.sendKeyEvent(key, KeyEvent.ACTION_UP);
    }

    private static void tapSecondKey(ClientListenerService service, int key) {
        service.sendKeyEvent(key, KeyEvent.ACTION_DOWN);
        service.sendKeyEvent(key, KeyEvent.ACTION_UP);
    }

    private static void tapThirdKey(ClientListenerService service, int key) {
        service.sendKeyEvent(key, KeyEvent.ACTION_DOWN);
        service.sendKeyEvent(key, KeyEvent.ACTION_UP);
    }

    private void showNotConnectedToast() {
        RemoteUtils.showToast(this, "Vous n'\u00eates pas connect\u00e9...");
    }

    /**
     * Sends HOME and then an ACTION_MAIN intent for the flattened component name "package/class".
     * The intent is delivered through the service's private intent channel.
     */
    private void launchApp(String component) {
        final ClientListenerService service = RemoteApplication.getService();
        // Requires a CONNECTED state, not just a service, plus a non-null component; otherwise the
        // not-connected toast is shown.
        if(service != null && service.getConnectionState()==ClientListenerService.ConnectionState.CONNECTED && component!=null) {
            DeviceInfo deviceInfo = (service.getDevice() != null ? service.getDevice().getDeviceInfo() : null);
            if (deviceInfo != null)
                Analytics.getInstance(this).sendEvent(deviceInfo.getName().toString(), RemoteEvent.APPS_LAUNCH_SHORTCUT.name(), deviceInfo.getUri().getHost());

            // unflattenFromString returns null for a string without '/', leaving the intent with
            // no component.
            Intent commandIntent = new Intent(Intent.ACTION_MAIN);
            commandIntent.setComponent(ComponentName.unflattenFromString(component));
            commandIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            commandIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            commandIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // HOME is pressed before the app intent is sent, so the app is started from the home
            // screen.
            service.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN);
            service.sendKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
            service.sendPrivateIntent(commandIntent);
        } else {
            Log.w(TAG, "No device connected");
            new Handler(getMainLooper()).post(this::showNotConnectedMessage);
        }
    }

    private void showNotConnectedMessage() {
        RemoteUtils.showToast(this, "Vous n'\u00eates pas connect\u00e9...");
    }

    /**
     * Out-of-range input, such as 10 from a four-digit channel, returns KEYCODE_UNKNOWN, and
     * callers still send that code.
     */
    private int digitToKeyCode(int digit) {
        // converts a digit 0 to 9 to a Key Code KEYCODE_0 to KEYCODE_9
        // (see KeyEvent#isDigitKey and KeyEvent)
        if (digit < 0 || digit >= 10)
            return KeyEvent.KEYCODE_UNKNOWN;
        else
            return KeyEvent.KEYCODE_0 + digit;
    }
}
