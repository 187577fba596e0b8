/*
 * Robolectric tests of the touchpad remote page. The fragment is hosted by RemoteScreens, and its
 * input connection is replaced by a recorder that appends one string per call to calls. Each test
 * then compares the recorded key events in order.
 */
package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.RemoteScreens.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.allano.remote.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchpadRemoteControlFragmentTest {

    private final List<String> calls = new ArrayList<>();
    private TouchpadRemoteControlFragment fragment;

    @Before
    public void setUp() {
        fragment = new TouchpadRemoteControlFragment();
        RemoteScreens.host(fragment);
        fragment.setInputConnection(RemoteScreens.recorder(calls));
    }

    @Test
    public void aSwipeOnTheTrackpadSendsItsDirectionAndATapSendsCenter() {
        View trackpad = fragment.getView().findViewById(R.id.trackpad);

        // The drag from (100,100) to (20,110) moves 80 px left and 10 px down. It is read as a
        // left swipe and sends the same code as the left button.
        touch(trackpad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(trackpad, MotionEvent.ACTION_UP, 20, 110);
        // A 1 px move between down and up counts as a tap and sends the same code as the OK
        // button.
        touch(trackpad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(trackpad, MotionEvent.ACTION_UP, 101, 101);

        assertEquals(Arrays.asList("sendKeyEvent 21, 0", "sendKeyEvent 21, 1",
                "sendKeyEvent 23, 0", "sendKeyEvent 23, 1"), calls);
    }

    @Test
    public void aTapOnAnArrowOrOkSendsItsKey() {
        // Clicks run in this order, so the expected list gives each button's code in the same
        // order, first with 0, then with 1.
        for (int id : new int[]{R.id.left_btn, R.id.up_btn, R.id.ok_btn, R.id.down_btn, R.id.right_btn}) {
            fragment.getView().findViewById(id).performClick();
        }

        assertEquals(Arrays.asList("sendKeyEvent 21, 0", "sendKeyEvent 21, 1", "sendKeyEvent 19, 0", "sendKeyEvent 19, 1",
                "sendKeyEvent 23, 0", "sendKeyEvent 23, 1", "sendKeyEvent 20, 0", "sendKeyEvent 20, 1",
                "sendKeyEvent 22, 0", "sendKeyEvent 22, 1"), calls);
    }
}
