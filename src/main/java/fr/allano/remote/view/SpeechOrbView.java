package fr.allano.remote.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The mic button. It shows listening (activated state, growing with the TV's voice sound level)
 * while the TV reports sound levels, and returns to its resting look when told so.
 */
public class SpeechOrbView extends AppCompatButton {

    public SpeechOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param soundLevel the TV's voice level, 0 to 100
     */
    public void setSoundLevel(int soundLevel) {
        setActivated(true);
        float scale = 1f + Math.max(0, Math.min(soundLevel, 100)) / 200f;
        setScaleX(scale);
        setScaleY(scale);
    }

    public void showNotListening() {
        setActivated(false);
        setScaleX(1f);
        setScaleY(1f);
    }

    public void stopListening() {
        showNotListening();
    }
}
