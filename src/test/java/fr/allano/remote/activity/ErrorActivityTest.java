/*
 * Checks that ErrorActivity, after Robolectric's create, start and resume setup, shows the
 * error_screen string.
 */
package fr.allano.remote.activity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import fr.allano.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void showsTheErrorLayout() {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();

        // The content frame holds the inflated layout as its first child, and that layout's first
        // child is expected to be the TextView.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) root.getChildAt(0);
        assertEquals(activity.getString(R.string.error_screen), text.getText().toString());
    }
}
