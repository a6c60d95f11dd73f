package com.mirenia.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that leaves a circle undrawn, background and children alike, so what lies behind
 * it shows through. The tutorials grow and shrink that circle to reveal a spot of the screen.
 */
public class ClippedLinearLayout extends LinearLayout {
    private final Path clipPath = new Path();
    private Float radius;

    public ClippedLinearLayout(Context context) {
        super(context);
    }

    public ClippedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the circle in this view's coordinates; a null radius draws everything. The caller
     * invalidates.
     */
    public void setClipCircle(float cx, float cy, Float radius) {
        this.radius = radius;
        clipPath.reset();
        if (radius != null) {
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (radius == null || radius <= 0) {
            super.draw(canvas);
            return;
        }
        canvas.save();
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        super.draw(canvas);
        canvas.restore();
    }
}
