/*
 * Checks that the Application entity can be built straight from an android.util.JsonReader set on
 * a JSON object.
 */
package fr.allano.remote.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApplicationTest {

    @Test
    public void readsAnAppFromJsonAndSkipsValuesOfTheWrongType() {
        Application app = new Application(new JsonReader(new StringReader(
                "{\"appName\":\"Netflix\",\"packageName\":\"com.netflix\",\"component\":\"com.netflix/.Main\","
                        + "\"data\":null,\"action\":\"android.intent.action.VIEW\"}")));

        assertEquals("Netflix", app.getAppName());
        assertEquals("com.netflix/.Main", app.getComponent());
        assertEquals("android.intent.action.VIEW", app.getAction());
        // The JSON holds "data": null, which the constructor must step over rather than read as a
        // string. getData stays null, and the fields after it, such as action, are still read.
        assertNull(app.getData());
    }
}
