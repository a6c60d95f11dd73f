/*
 * Adapts android.widget.OverScroller to the ScrollerBase interface, so callers can fling and poll
 * positions without knowing which scroller backs them. Every method forwards to the one
 * OverScroller built in the constructor, except computeScrollOffset, which may advance it an extra
 * time first.
 */
package com.mirenia.android.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

/**
 * {@link ScrollerBase} wrapper for {@link OverScroller}.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerWrapper extends ScrollerBase {
    /**
     * When true, the next computeScrollOffset call advances the scroller once and discards that
     * result before the call whose result is returned; it starts false.
     */
    private boolean needsFinalize = false;
    /**
     * Protected so the API 14 subclass can call it directly.
     */
    protected final OverScroller scroller;

    public OverScrollerWrapper(final Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        if (needsFinalize) {
            scroller.computeScrollOffset();
            needsFinalize = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(final int startX, final int startY, final int velocityX, final int velocityY, final int minX, final int maxX, final int minY, final int maxY, final int overX, final int overY) {
        // Passes the overscroll ranges overX and overY through, unlike ScrollerWrapper, which
        // drops them.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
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
