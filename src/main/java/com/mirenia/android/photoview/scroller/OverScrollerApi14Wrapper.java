/*
 * Runs the wrapped OverScroller directly on newer platforms, leaving out the parent's
 * needsFinalize step before each computeScrollOffset call.
 */
package com.mirenia.android.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Subclass of {@link OverScrollerWrapper} for Api Level 14 and later.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OverScrollerApi14Wrapper extends OverScrollerWrapper {
    public OverScrollerApi14Wrapper(final Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Reads the parent's protected scroller field; the needsFinalize flag is neither checked
        // nor cleared here.
        return scroller.computeScrollOffset();
    }
}
