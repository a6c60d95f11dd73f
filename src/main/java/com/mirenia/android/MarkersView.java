package com.mirenia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.mirenia.android.utils.AccountHelper;
import com.obmelio.phidias.FrameCallback;
import com.obmelio.phidias.PhiCamera;

import java.util.List;

/**
 * Draws the box PhiCamera reports around the object over the preview. PhiCamera hands the corners
 * from 0 to 1 across the camera frame, which the screen shows turned by the sensor orientation.
 */
public class MarkersView extends View implements FrameCallback {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Object markersLock = new Object();
    private float[] corners = new float[0];
    private PhiCamera phiCamera;
    private int previewHeight;
    private int previewWidth;
    private int previewX;

    public MarkersView(Context context) {
        super(context);
        init();
    }

    public MarkersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarkersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.primary_motive));
    }

    public void setPhiCamera(PhiCamera phiCamera) {
        this.phiCamera = phiCamera;
    }

    /**
     * The preview area the markers are drawn in: its size, and its offset from this view's origin.
     * The vertical offset is the view's own translation, so only the horizontal one moves the
     * drawing.
     */
    public void setPreviewGeometry(int height, int width, int x, int y) {
        previewHeight = height;
        previewWidth = width;
        previewX = x;
        postInvalidate();
    }

    /**
     * Called on PhiCamera's analysis thread with the corners as PointF; an empty list clears the
     * box.
     */
    @Override
    public void onFrameData(List points, float[] size) {
        float[] mapped = new float[points.size() * 2];
        boolean rotated = AccountHelper.isRotated();
        for (int i = 0; i < points.size(); i++) {
            PointF point = (PointF) points.get(i);
            // A sensor turned by 90 degrees shows the frame's x downwards and its y leftwards;
            // one turned by 270 shows x upwards and y rightwards.
            mapped[2 * i] = rotated ? point.y : 1 - point.y;
            mapped[2 * i + 1] = rotated ? 1 - point.x : point.x;
        }
        synchronized (markersLock) {
            corners = mapped;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] points;
        synchronized (markersLock) {
            points = corners;
        }
        if (points.length < 4) {
            return;
        }
        path.reset();
        for (int i = 0; i < points.length; i += 2) {
            float x = previewX + points[i] * previewWidth;
            float y = points[i + 1] * previewHeight;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
