/*
 * Keeps a drawable fitted in an ImageView and lets touches zoom, pan and fling it through three
 * matrices: baseMatrix fits the drawable centred into the padded view, suppMatrix holds the user's
 * zoom and pan, and drawMatrix is their product, rebuilt on each use. Every change to suppMatrix
 * ends in checkAndApplyMatrix, which re-centres or re-covers the view, pushes the product to the
 * ImageView and passes it to the listener. Touches on the image view and on the drawing view feed
 * the same scale and gesture detectors. A fling runs as a FlingRunnable reposted each frame until
 * it ends, is replaced, or is cancelled by a new touch or drawable.
 */
package com.mirenia.android.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.mirenia.android.DrawingView;
import com.mirenia.android.photoview.scroller.ScrollerBase;

/**
 * Pans, pinch-zooms, double-tap-zooms and flings the drawable of an ImageView. The drawable is
 * fitted centred into the view (base matrix) and moved by the user's matrix on top of it; the
 * scale stays between the fitted size and MAX_SCALE times it. Gestures starting on the drawing
 * view above the photo are handled too, unless zoom is disabled.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    /**
     * A factor on suppMatrix, so relative to the fitted size: zoomTo clamps every scale into 1 to
     * 4.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private final ImageView imageView;
    /**
     * Only gestures, update() and the clamping corrections change suppMatrix, always by uniform
     * scales and translations, so its MSCALE_X is the zoom.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused scratch instance; getDrawMatrix returns it and the listener receives this same
     * object.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnMatrixChangedListener matrixListener;
    /**
     * run() compares itself with this field, so a fling that was replaced or cleared stops at its
     * next frame.
     */
    private FlingRunnable currentFling;
    private boolean zoomEnabled = true;
    /**
     * Read and cleared by the next update(), so it covers a single drawable change.
     */
    private boolean loading;

    public PhotoViewAttacher(ImageView imageView, DrawingView drawingView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        // Lets PhotoView.setImageDrawable call update().
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).attacher = this;
        }
        // With zoom disabled onTouch returns false, leaving these touches to the drawing view.
        drawingView.setOnTouchListener(this);

        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch also produces scroll events; moving on them as well would shift the
                // picture twice.
                if (!scaleDetector.isInProgress()) {
                    // distanceX is the previous position minus the current one, so it is negated
                    // to follow the finger.
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    checkAndApplyMatrix();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any earlier fling stops at its next frame, since currentFling no longer points
                // to it.
                currentFling = new FlingRunnable();
                currentFling.fling((int) velocityX, (int) velocityY);
                PhotoViewAttacher.this.imageView.postOnAnimation(currentFling);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in on the tapped point, or back to the fitted size when already zoomed.
                float scale = getScale() < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1.0f;
                zoomTo(scale, e.getX(), e.getY());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor would corrupt suppMatrix for good.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                zoomTo(getScale() * factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * While loading, the next drawable is the same picture reloaded: it keeps the current zoom and
     * position instead of being fitted again.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setMatrixListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    /**
     * Fits the drawable into the view again, dropping zoom and position.
     */
    public void refresh() {
        // Cleared first so update() resets suppMatrix even while a reload was flagged.
        loading = false;
        update();
    }

    /**
     * Called when the drawable changes.
     */
    void update() {
        // A fling left running would keep moving the new drawable with the old one's bounds.
        cancelFling();
        if (!loading) {
            suppMatrix.reset();
        }
        loading = false;
        updateBaseMatrix();
    }

    RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change alters the fit; a move alone does not.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!zoomEnabled || imageView.getDrawable() == null) {
            return false;
        }
        // A new touch stops the picture where it is.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelFling();
        }
        // A pinch belongs to the photo, not to the pager around it.
        if (event.getPointerCount() > 1 && v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming the event keeps the rest of the gesture coming to both detectors.
        return true;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // E.g. at scale 3 a pinch factor of 1.5 asks for 4.5, clamped to 4, so suppMatrix is
        // scaled by 4/3 around the focus point.
        scale = Math.max(1.0f, Math.min(MAX_SCALE, scale));
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndApplyMatrix();
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // Base is applied first and supp after it, so supp's translations and scale focus points
        // are in view pixels.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void updateBaseMatrix() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        // Before layout, or for a drawable without an intrinsic size, the base stays identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        // Runs even without a drawable, so the view and listener still get the current matrix.
        checkAndApplyMatrix();
    }

    /**
     * Centres the drawable along an axis where it is smaller than the view, and otherwise keeps
     * the view covered, then shows the result.
     */
    private void checkAndApplyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            suppMatrix.postTranslate(correction(rect.left, rect.right, viewWidth),
                    correction(rect.top, rect.bottom, viewHeight));
        }
        imageView.setImageMatrix(getDrawMatrix());
        if (matrixListener != null) {
            matrixListener.onMatrixChanged(drawMatrix);
        }
    }

    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            // E.g. with a view of 1000 a drawable spanning 100..700 is 600 wide and gets
            // (1000-600)/2-100 = 100, ending at 200..800.
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            // A larger drawable whose left edge shows a gap, e.g. 50..1550, moves back by 50.
            return -start;
        } else if (end < viewSize) {
            // E.g. -600..900 moves by 100 so its right edge meets the view's edge; a span such as
            // -200..1300 already covers and needs 0.
            return viewSize - end;
        }
        return 0;
    }

    private void cancelFling() {
        if (currentFling != null) {
            // forceFinished makes isFinished true, so a run already posted returns.
            currentFling.scroller.forceFinished(true);
            currentFling = null;
        }
    }

    /**
     * Scrolls the zoomed drawable on after a fling, one step per animation frame. The scroller
     * position is the view's offset into the drawable.
     */
    private class FlingRunnable implements Runnable {
        final ScrollerBase scroller = ScrollerBase.getScroller(imageView.getContext());
        private int currentX;
        private int currentY;

        void fling(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }
            int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            // Offset of the view into the drawable: a left edge at -300 gives 300.
            currentX = Math.round(-rect.left);
            currentY = Math.round(-rect.top);
            // E.g. a 1500-wide drawable in a 1000-wide view allows offsets up to 500; taking the
            // max and min with the start keeps the start inside the range.
            int maxX = Math.max(currentX, Math.round(rect.width() - viewWidth));
            int maxY = Math.max(currentY, Math.round(rect.height() - viewHeight));
            int minX = Math.min(currentX, 0);
            int minY = Math.min(currentY, 0);
            // Moving the finger right moves the drawable right, which lowers the offset.
            scroller.fling(currentX, currentY, -velocityX, -velocityY, minX, maxX, minY, maxY, 0, 0);
        }

        @Override
        public void run() {
            if (scroller.isFinished() || currentFling != this) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // An offset rising by 10 means the drawable moves 10 to the left, hence old minus
                // new.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                checkAndApplyMatrix();
                currentX = newX;
                currentY = newY;
                // Reposted only while computeScrollOffset reports motion, so the loop ends with
                // the scroll.
                imageView.postOnAnimation(this);
            }
        }
    }
}
