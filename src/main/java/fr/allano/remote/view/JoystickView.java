package fr.allano.remote.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import fr.allano.remote.R;

/**
 * Provides an oval outline for the joystick button. The outline is not set before Lollipop.
 */
public class JoystickView extends AppCompatImageView {
    /**
     * Read from resources, not from the measured size.
     */
    private int diameter;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateSize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyOvalOutline() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The oval is fixed at diameter, whatever the view's actual bounds.
                    outline.setOval(0, 0, diameter, diameter);
                }
            });
        }
    }

    /**
     * Reads the joystick diameter and applies the oval outline.
     */
    public void updateSize() {
        // Call again after the dimension changes to rebuild the outline.
        diameter = getContext().getResources().getDimensionPixelSize(R.dimen.gp_joystick_diameter);
        applyOvalOutline();
    }
}
