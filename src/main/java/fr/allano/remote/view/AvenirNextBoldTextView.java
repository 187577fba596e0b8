/*
 * Draws its text in the bold Avenir Next face by loading the font asset into a typeface for each
 * instance, whichever of the three constructors inflation or code calls.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font, assets/fonts/AvenirNext-Bold.ttf.
 */
public class AvenirNextBoldTextView extends TextView {

    public AvenirNextBoldTextView(Context context) {
        super(context);
        setFont();
    }

    public AvenirNextBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public AvenirNextBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    /**
     * Called after super in every constructor, so it replaces any typeface that XML style
     * attributes have already set.
     */
    private void setFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Bold.ttf"));
    }
}
