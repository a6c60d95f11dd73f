/*
 * A TextView that swaps its typeface for one of two fonts loaded from assets: bold when the
 * inflated style already asks for bold, light otherwise. Both fonts sit in static fields shared by
 * every instance, so the assets are read once per process.
 */
package com.mirenia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithFont extends TextView {

    private static Typeface lightTypeface;
    private static Typeface boldTypeface;

    public TextViewWithFont(Context context, AttributeSet attrs){
        super(context, attrs);
        loadTypefaces(context);
        setTypeface(getTypeface() != null && getTypeface().isBold() ? boldTypeface : lightTypeface);
    }
    public TextViewWithFont(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs,defStyle);
        loadTypefaces(context);
        setTypeface(getTypeface() != null && getTypeface().isBold() ? boldTypeface : lightTypeface);
    }

    public TextViewWithFont(Context context) {
        super(context);
        loadTypefaces(context);
        setTypeface(getTypeface() != null && getTypeface().isBold() ? boldTypeface : lightTypeface);
    }

    /**
     * Loading is skipped in the layout editor, where both fonts stay null and setTypeface receives
     * null. A null lightTypeface is also what makes the next instance try again.
     */
    private void loadTypefaces(Context context) {
        if (lightTypeface == null && !isInEditMode()) {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/klavika_light.otf");
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/klavika_bold.otf");
        }
    }

    /**
     * Switches the font only; the XML textStyle isn't consulted here.
     */
    public void setBold(boolean isBold) {
        setTypeface(isBold ? boldTypeface : lightTypeface);
    }
}
