/*
 * Robolectric tests of DpadView hit-testing. Taps are given as raw MotionEvents, and the down and
 * up callbacks are recorded as "down <code>" and "up <code>" strings. After measuring, the view is
 * 280 px, so the centre is (140, 140). Each tap coordinate is chosen against that centre, the ring
 * radius of 140 and the centre-circle radius of 56. One test maps single taps to keys, and the
 * other checks the order of press and release while sliding between regions.
 */
package fr.allano.remote.view;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DpadViewTest {

    private final List<String> keys = new ArrayList<>();
    private DpadView dpad;

    @Before
    public void setUp() {
        // The view is built with a null attribute set, so it uses its default settings.
        dpad = new DpadView(Robolectric.buildActivity(android.app.Activity.class).get(), null);
        dpad.setListener(new DpadView.DpadListener() {
            @Override
            public void onDirectionPressed(int keyCode) {
                keys.add("down " + keyCode);
            }

            @Override
            public void onDirectionReleased(int keyCode) {
                keys.add("up " + keyCode);
            }
        });
        // 280 px (dpad_max_diameter at mdpi): radius 140, centre circle radius 56.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // Although the spec offers 400 px, the view measures itself to 280 px, and every tap
        // coordinate below assumes that size.
        dpad.measure(spec, spec);
    }

    private void touch(int action, float x, float y) {
        // Both down time and event time are 0, and the event goes straight to onTouchEvent without
        // going through view dispatch.
        dpad.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private String tap(float x, float y) {
        // Clearing first means the returned string holds only this tap's events. Joining with ", "
        // gives the same format as press().
        keys.clear();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return String.join(", ", keys);
    }

    private static String press(int keyCode) {
        return "down " + keyCode + ", up " + keyCode;
    }

    @Test
    public void eachRegionOfTheRingAndTheCentreGivesItsKeyAndOutsideGivesNone() {
        assertEquals(280, dpad.getMeasuredWidth());
        // (140, 20) is 120 px above the centre, which is outside the 56 px centre circle and
        // inside the 140 px ring, so it is the up region.
        assertEquals(press(KeyEvent.KEYCODE_DPAD_UP), tap(140, 20));
        assertEquals(press(KeyEvent.KEYCODE_DPAD_DOWN), tap(140, 260));
        assertEquals(press(KeyEvent.KEYCODE_DPAD_LEFT), tap(20, 140));
        assertEquals(press(KeyEvent.KEYCODE_DPAD_RIGHT), tap(260, 140));
        // At the exact centre the distance is 0, which is well inside the centre circle.
        assertEquals(press(KeyEvent.KEYCODE_DPAD_CENTER), tap(140, 140));
        // Inside the centre circle near its edge: the centre wins over the chevron.
        assertEquals(press(KeyEvent.KEYCODE_DPAD_CENTER), tap(90, 140));
        // Corner of the square, outside the ring.
        assertEquals("", tap(5, 5));
    }

    @Test
    public void slidingOffTheCentrePressesTheNewKeyBeforeReleasingTheCentre() {
        // 23 centre, 22 right, 19 up: a slide between ring keys releases before it presses.
        touch(MotionEvent.ACTION_DOWN, 140, 140);
        // A 1 px move stays inside the centre circle and adds no events.
        touch(MotionEvent.ACTION_MOVE, 141, 141);
        // Moving into the right region gives "down 22" before "up 23", so the centre is still held
        // when the new key is pressed.
        touch(MotionEvent.ACTION_MOVE, 260, 140);
        // Going from right to up gives "up 22" before "down 19".
        touch(MotionEvent.ACTION_MOVE, 140, 20);
        touch(MotionEvent.ACTION_UP, 140, 20);
        assertEquals("down 23, down 22, up 23, up 22, down 19, up 19", String.join(", ", keys));
    }
}
