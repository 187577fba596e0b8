/*
 * Turns touches on a circular pad into D-pad key presses and releases for a KeyListener, and moves
 * a button view to follow the finger. onTouchEvent sends each masked action to a pointer-down,
 * move or up handler. These handlers track one pointer and map its offset from the view center to
 * a bitmask of up, down, left and right bits. updateDirection compares that mask with keyState and
 * sends only the keys that changed. After every event the button is drawn at the tracked touch or
 * back at the center. setButton must run before touches arrive, and setListener before a touch
 * leaves the dead zone.
 */
package fr.allano.remote.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fr.allano.remote.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GamepadView extends FrameLayout {
    private static final String TAG = GamepadView.class.getSimpleName();

    // Key codes sent for each direction bit
    private static final Map directionKeyCodes = new HashMap() {
        {
            // Each value is an array, so one direction bit may send several key codes;
            // updateDirection sends them in array order.
            put(0x01, new int[]{KeyEvent.KEYCODE_DPAD_UP});
            put(0x02, new int[]{KeyEvent.KEYCODE_DPAD_DOWN});
            put(0x04, new int[]{KeyEvent.KEYCODE_DPAD_LEFT});
            put(0x08, new int[]{KeyEvent.KEYCODE_DPAD_RIGHT});
        }
    };

    // Current directions active
    private int keyState = 0;

    // Current touch coordinates
    private float touchX = 0;
    private float touchY = 0;

    // The pointer tracking the button inside
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private int elevation;
    private int activatedElevation;
    /**
     * Squared so it can be compared with squared offsets without a square root; it stays 0,
     * meaning no dead zone, until setButton runs.
     */
    private int deadZoneRadiusSquared;

    private KeyListener keyListener;

    /**
     * Listens for key events.
     */
    public interface KeyListener {
        /**
         * Called when a key event occurs.
         *
         * @param action  the key action (press or release)
         * @param keyCode the key code
         */
        void onKey(int action, int keyCode);
    }

    private View buttonView;

    public GamepadView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private static float lengthSquared(float x, float y) {
        return x * x + y * y;
    }

    // Maps an offset from the center to a combination of direction bits, or 0 inside the dead zone
    private int getDirection(int x, int y) {
        if (lengthSquared(x, y) < deadZoneRadiusSquared) {
            return 0;
        }

        // Degrees from atan2 in screen coordinates, where y grows downward, so 90 means down;
        // adding 360 keeps the value positive before the modulo. Example: dx 0, dy 50 gives 90 +
        // 360 = 450.
        int angle = (int) (Math.atan2(y, x) * 360.0 / (Math.PI * 2.0)) + 360;
        int center = 5;

        // Subtracting center moves the sector borders by 5 degrees: (450 - 5) % 360 = 85, which is
        // at most 117 and returns 2 (Down). Straight up gives -90 + 360 - 5 = 265 and returns 1.
        int direction = (angle - center) % 360;

        if (direction <= 27) {
            return 8;   // Right
        } else if (direction <= 63) {
            // Diagonals combine the bits of directionKeyCodes: 10 is Down (2) plus Right (8).
            return 10;  // Down-right
        } else if (direction <= 117) {
            return 2;   // Down
        } else if (direction <= 153) {
            return 6;   // Down-left
        } else if (direction <= 207) {
            return 4;   // Left
        } else if (direction <= 243) {
            return 5;   // Up-left
        } else if (direction <= 297) {
            return 1;   // Up
        } else if (direction <= 333) {
            return 9;   // Up-right
        } else {
            // Straight right lands at 355 after the shift, so it is caught here rather than by the
            // first branch.
            return 8;   // Right
        }
    }

    /**
     * Starts tracking a pointer only when it lands inside a circle of the button's half width
     * around the view center and no other pointer is tracked; further fingers are ignored until
     * the tracked one lifts.
     */
    private void onPointerDown(MotionEvent motionEvent) {
        // Asked again at each touch down: the parent clears it at each new gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        int actionIndex = motionEvent.getActionIndex();
        float eventX = motionEvent.getX(actionIndex);
        float eventY = motionEvent.getY(actionIndex);

        float dx = eventX - getWidth() / 2;
        float dy = eventY - getHeight() / 2;

        float r = buttonView.getWidth() / 2;

        if (dx * dx + dy * dy <= r * r) {
            if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                activePointerId = motionEvent.getPointerId(actionIndex);
                touchX = eventX;
                touchY = eventY;
                updateDirection(getDirection((int) dx, (int) dy));
            }
        }
    }

    /**
     * Finds the tracked pointer by id, because a pointer's index can change between events; with
     * no tracked pointer nothing matches and the move is ignored. The touch may leave the start
     * circle and still steer.
     */
    private void onPointerMove(MotionEvent motionEvent) {
        int count = motionEvent.getPointerCount();
        for (int i = 0; i < count; ++i) {
            if (motionEvent.getPointerId(i) == activePointerId) {
                int x = (int) motionEvent.getX(i);
                int y = (int) motionEvent.getY(i);
                float dx = x - getWidth() / 2;
                float dy = y - getHeight() / 2;

                touchX = x;
                touchY = y;

                updateDirection(getDirection((int) dx, (int) dy));
                return;
            }
        }
    }

    /**
     * Lifting any finger other than the tracked one leaves the held keys unchanged.
     */
    private void onPointerUp(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        if (motionEvent.getPointerId(actionIndex) == activePointerId) {
            // Release
            updateDirection(0);
            activePointerId = MotionEvent.INVALID_POINTER_ID;
        }
    }

    private void sendKeyEvent(int action, int keyCode) {
        // Without a listener, a touch that leaves the dead zone throws here; going from 0 to 0
        // sends nothing and so never reaches this check.
        if (null == keyListener) {
            throw new NullPointerException("Cannot send keycodes before assigning a listener.");
        }
        keyListener.onKey(action, keyCode);
    }

    /**
     * Sends ACTION_DOWN for each bit newly set and ACTION_UP for each bit cleared; bits that did
     * not change send nothing. Example: going from 10 to 2 only releases DPAD_RIGHT. Events follow
     * the HashMap iteration order.
     */
    private void updateDirection(int newDirection) {
        for (Map.Entry entry : (Set<Map.Entry>) directionKeyCodes.entrySet()) {
            int key = (Integer) entry.getKey();

            boolean newDown = (newDirection & key) != 0;
            boolean wasDown = (keyState & key) != 0;

            //  Send status
            if (newDown != wasDown) {
                for (int keyCode : (int[]) entry.getValue()) {
                    sendKeyEvent(newDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
                }
            }
        }
        // Stored only after all events are sent, so an exception from the listener leaves the
        // previous state in place.
        keyState = newDirection;
    }

    private void moveButton(boolean active, float eventX, float eventY, int direction) {
        float x, y;

        if (!active) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        } else {
            x = eventX;
            y = eventY;
        }

        // Elevation depends on whether a direction is active
        if (direction != 0) {
            setButtonElevation(activatedElevation);
        } else {
            setButtonElevation(elevation);
        }

        float dx = x - getWidth() / 2;
        float dy = y - getHeight() / 2;

        // The clamp radius is half the view width and is used for both axes.
        float rIn = getWidth() / 2;

        if (dx * dx + dy * dy >= rIn * rIn) {
            // Outside of the circle: place on the border
            float phi = ((float) (Math.atan2(dy, dx) * 360.0 / (Math.PI * 2.0)) + 360.0f) % 360.0f / 360.0f;
            float angle = (float) (phi * Math.PI * 2.0);

            buttonView.setX((float) (getWidth() / 2 + rIn * Math.cos(angle)) - buttonView.getWidth() / 2);
            buttonView.setY((float) (getHeight() / 2 + rIn * Math.sin(angle)) - buttonView.getHeight() / 2);
        } else {
            // Inside the touchpad: follow the touch
            float hBtn = buttonView.getWidth() / 2;
            float vBtn = buttonView.getHeight() / 2;

            buttonView.setX(x - hBtn);
            buttonView.setY(y - vBtn);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setButtonElevation(float elevation) {
        // Below Lollipop the elevation is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonView.setElevation(elevation);
        }
    }

    /**
     * Save the joystick button to animate during events.
     *
     * @param view the button view
     */
    public void setButton(View view) {
        // Must be set before the first touch, because onPointerDown and moveButton read this
        // view's size and move it.
        buttonView = view;

        Resources res = getContext().getResources();
        activatedElevation = res.getDimensionPixelSize(R.dimen.joystick_button_elevation_activated);
        elevation = res.getDimensionPixelSize(R.dimen.joystick_button_elevation);
        int deadZoneRadius = res.getDimensionPixelSize(R.dimen.gp_deadzone_radius);
        deadZoneRadiusSquared = deadZoneRadius * deadZoneRadius;

        setButtonElevation(elevation);
    }

    @Override
    protected void onAttachedToWindow() {
        // Stops scrolling parents from taking over drags that begin on the pad; a parent clears
        // this at each new gesture, so onPointerDown asks again.
        getParent().requestDisallowInterceptTouchEvent(true);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Lets the parent intercept touches again once the pad leaves the window.
        getParent().requestDisallowInterceptTouchEvent(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onPointerMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture is taken away, e.g. by a parent: release what is held
                updateDirection(0);
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        // Runs after every action, so the button snaps back to center as soon as tracking ends,
        // including after a cancel.
        if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
            moveButton(true, touchX, touchY, keyState);
        } else {
            moveButton(false, 0f, 0f, keyState);
        }

        // Returning true claims the whole gesture, so moves and ups keep arriving even when the
        // first touch missed the button.
        return true;
    }

    /**
     * Set the listener for gamepad key events.
     *
     * @param listener a KeyListener
     */
    public void setListener(KeyListener listener) {
        this.keyListener = listener;
    }
}
