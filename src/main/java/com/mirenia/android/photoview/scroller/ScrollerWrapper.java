/*
 * Adapts the older android.widget.Scroller to ScrollerBase by forwarding every call to a single
 * Scroller made in the constructor.
 */
package com.mirenia.android.photoview.scroller;

import android.content.Context;
import android.widget.Scroller;

/**
 * {@link ScrollerBase} wrapper for {@link Scroller}.
 */
public class ScrollerWrapper extends ScrollerBase {
    private final Scroller scroller;

    public ScrollerWrapper(final Context context) {
        this.scroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Returns true while the motion is still running and updates the values that getCurrX and
        // getCurrY return.
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(final int startX, final int startY, final int velocityX, final int velocityY, final int minX, final int maxX, final int minY, final int maxY, final int overX, final int overY) {
        // Scroller.fling takes no overscroll arguments, so overX and overY are ignored and the
        // position stays within the min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(final boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
