/*
 * Gives an editable field the regular Avenir Next face by loading the font asset into a typeface
 * for each instance, whichever of the three constructors is used.
 */
package fr.allano.remote.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's font, assets/fonts/AvenirNext-Regular.ttf.
 */
public class AvenirNextEditText extends EditText {

    public AvenirNextEditText(Context context) {
        super(context);
        setFont();
    }

    public AvenirNextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public AvenirNextEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    /**
     * Runs after super in each constructor, so the asset font replaces any typeface that XML style
     * attributes have set.
     */
    private void setFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Regular.ttf"));
    }
}
