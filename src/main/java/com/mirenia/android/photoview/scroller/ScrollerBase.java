package com.mirenia.android.photoview.scroller;

import android.content.Context;
import android.os.Build;

/**
 * Fling scroller used by the photo view, behind one interface for every API level.
 */
public abstract class ScrollerBase {

    /**
     * The OverScroller wrapper from Api Level 9 on, the Api Level 14 one from 14 on, else the plain
     * Scroller wrapper.
     */
    public static ScrollerBase getScroller(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new ScrollerWrapper(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new OverScrollerWrapper(context);
        }
        return new OverScrollerApi14Wrapper(context);
    }

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
