package com.mirenia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mirenia.android.photoview.OnMatrixChangedListener;

import java.util.ArrayList;

/**
 * Lies over the photo and shows the label (canvas) bitmap through the photo's matrix. While
 * drawing is enabled, each touch stroke is painted into that bitmap in the colour of setColor,
 * replacing the pixels it covers (no blending, no anti-aliasing), so the labels read exactly that
 * colour. The bitmap is changed in place; before each stroke a copy is kept for undo.
 */
public class DrawingView extends View implements OnMatrixChangedListener {
    /**
     * Brush diameter on screen; in the bitmap it shrinks as the photo is zoomed in.
     */
    private static final float BRUSH_SIZE_DP = 20;

    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint();
    private final Paint restorePaint = new Paint();
    private final ArrayList<Bitmap> undoStack = new ArrayList<Bitmap>();
    private final float brushSize;
    private Bitmap canvasBitmap;
    private Canvas canvas;
    private StrokeState stroke;
    private int color = Color.RED;
    private boolean drawingEnabled;
    private StateListener labelsChangedListener;
    private VisibilityListener undoStackChangeListener;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushSize = BRUSH_SIZE_DP * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{previewPaint, strokePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Told true after each stroke and each undo, when the labels in the bitmap have changed.
     */
    public void setLabelsChangedListener(StateListener listener) {
        labelsChangedListener = listener;
    }

    /**
     * Told whether anything is left to undo whenever the undo stack changes.
     */
    public void setUndoStackChangeListener(VisibilityListener listener) {
        undoStackChangeListener = listener;
    }

    /**
     * Copies the matrix that maps bitmap pixels onto this view.
     */
    public void setImageMatrix(Matrix matrix) {
        imageMatrix.set(matrix);
        invalidate();
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        setImageMatrix(matrix);
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
        stroke = null;
        invalidate();
    }

    /**
     * Takes a colour string such as "#64FF0000" (alpha first) for the strokes that follow.
     */
    public void setColor(String color) {
        this.color = Color.parseColor(color);
    }

    /**
     * Strokes are painted into this (mutable) bitmap itself; the undo stack starts empty.
     */
    public void setCanvasBitmap(Bitmap bitmap) {
        canvasBitmap = bitmap;
        canvas = bitmap == null ? null : new Canvas(bitmap);
        stroke = null;
        for (Bitmap previous : undoStack) {
            previous.recycle();
        }
        undoStack.clear();
        notifyUndoStack();
        invalidate();
    }

    public Bitmap getCanvasBitmap() {
        return canvasBitmap;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Puts the bitmap back as it was before the last stroke.
     */
    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        Bitmap previous = undoStack.remove(undoStack.size() - 1);
        canvas.drawBitmap(previous, 0, 0, restorePaint);
        previous.recycle();
        invalidate();
        notifyUndoStack();
        if (labelsChangedListener != null) {
            labelsChangedListener.onStateChanged(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled || canvas == null || canvasBitmap.isRecycled()) {
            return false;
        }
        // Touch points in bitmap pixels.
        float[] point = {event.getX(), event.getY()};
        imageMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke is not a page swipe.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                stroke = new StrokeState(this);
                stroke.path = new Path();
                stroke.path.moveTo(x, y);
                stroke.color = color;
                stroke.startX = stroke.lastX = x;
                stroke.startY = stroke.lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    stroke.path.quadTo(stroke.lastX, stroke.lastY, (x + stroke.lastX) / 2, (y + stroke.lastY) / 2);
                    stroke.lastX = x;
                    stroke.lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (stroke != null) {
                    stroke.path.lineTo(x, y);
                    commitStroke();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stroke = null;
                break;
        }
        invalidate();
        return true;
    }

    private void commitStroke() {
        undoStack.add(canvasBitmap.copy(canvasBitmap.getConfig(), false));
        drawStroke(canvas, strokePaint);
        stroke = null;
        notifyUndoStack();
        if (labelsChangedListener != null) {
            labelsChangedListener.onStateChanged(true);
        }
    }

    /**
     * The start point is drawn as well, so a tap leaves a dot.
     */
    private void drawStroke(Canvas target, Paint paint) {
        paint.setColor(stroke.color);
        paint.setStrokeWidth(brushSize / imageMatrix.mapRadius(1));
        target.drawPath(stroke.path, paint);
        target.drawPoint(stroke.startX, stroke.startY, paint);
    }

    private void notifyUndoStack() {
        if (undoStackChangeListener != null) {
            undoStackChangeListener.onVisibilityChanged(canUndo());
        }
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        // The export recycles the labels it has written out.
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            return;
        }
        viewCanvas.save();
        viewCanvas.concat(imageMatrix);
        viewCanvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
        if (stroke != null) {
            drawStroke(viewCanvas, previewPaint);
        }
        viewCanvas.restore();
    }
}
