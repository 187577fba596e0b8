/*
 * Draws its text in the italic Avenir Next face by loading the font asset into a typeface for each
 * instance, whichever of the three constructors inflation or code calls.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font, assets/fonts/AvenirNext-Italic.ttf.
 */
public class AvenirNextItalicTextView extends TextView {

    public AvenirNextItalicTextView(Context context) {
        super(context);
        setFont();
    }

    public AvenirNextItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public AvenirNextItalicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    /**
     * Called after super in every constructor, so it replaces any typeface that XML style
     * attributes have already set.
     */
    private void setFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Italic.ttf"));
    }
}
