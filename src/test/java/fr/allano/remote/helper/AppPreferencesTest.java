/*
 * Robolectric test that a TV's DeviceInfo saved in preferences reads back equal, with its host and
 * decoded name, and that saving null clears it.
 */
package fr.allano.remote.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPreferencesTest {

    @Test
    public void savedDeviceIsReadBackWithItsHostAndNameAndForgottenWithNull() {
        Context context = RuntimeEnvironment.getApplication();
        // The name is percent-encoded in the query, with %26 for an ampersand and encoded accented
        // letters. The read-back must keep it whole rather than split it at the ampersand.
        DeviceInfo tv = DeviceInfo.fromUri(Uri.parse("tcp://192.168.1.20:6467?name=Salon%20t%C3%A9l%C3%A9%20%26%20co"));

        AppPreferences.setConnectionInfo(context, tv);
        DeviceInfo saved = AppPreferences.getConnectionInfo(context);

        assertEquals(tv, saved);
        assertEquals("192.168.1.20", saved.getUri().getHost());
        assertEquals("Salon télé & co", saved.getName().toString());

        AppPreferences.setConnectionInfo(context, null);
        assertNull(AppPreferences.getConnectionInfo(context));
    }
}
