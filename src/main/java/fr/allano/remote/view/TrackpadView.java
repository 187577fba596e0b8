/*
 * Turns one touch gesture into one directional key. ACTION_DOWN records where the finger landed,
 * and ACTION_UP compares the lift point with it and passes the resulting key code to the listener;
 * moves in between are not looked at.
 */
package fr.allano.remote.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch surface of the touchpad screen: a swipe gives the DPAD key of its main direction, a tap
 * gives DPAD_CENTER, each once the finger lifts.
 */
public class TrackpadView extends View {

    public interface TrackpadListener {
        void onKey(int keyCode);
    }

    private TrackpadListener listener;
    private final int touchSlop;
    private boolean tracking;
    private float downX;
    private float downY;

    public TrackpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is the platform's tap-versus-drag distance, already scaled to the screen
        // density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(TrackpadListener listener) {
        this.listener = listener;
    }

    /**
     * Forgets a touch in progress, so its lift sends nothing.
     */
    public void reset() {
        tracking = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downX = event.getX();
                downY = event.getY();
                // Returning true for the down event makes this view receive the rest of the
                // gesture.
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking && listener != null) {
                    listener.onKey(keyCodeFor(event.getX() - downX, event.getY() - downY));
                }
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return true;
            default:
                return true;
        }
    }

    private int keyCodeFor(float dx, float dy) {
        // Staying within the slop on both axes counts as a tap; for example, with a slop of 16,
        // lifting 5 px right and 8 px up gives DPAD_CENTER.
        if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
            return KeyEvent.KEYCODE_DPAD_CENTER;
        }
        // Otherwise the larger axis wins, and a tie goes to the vertical keys: dx 40 with dy -10
        // gives DPAD_RIGHT, and dx 20 with dy -20 gives DPAD_UP.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        }
        return dy > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
    }
}
