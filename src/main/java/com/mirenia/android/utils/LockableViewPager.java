package com.mirenia.android.utils;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mirenia.android.photoview.PhotoView;

/**
 * Pager of the main screen: 0 camera, 1 checkout, 2 editor, 3 settings. While the editor's photo
 * is zoomed wider than the screen, its drags pan the photo instead of turning the page.
 */
public class LockableViewPager extends ViewPager {
    private ImageView photoView;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoView(ImageView photoView) {
        this.photoView = photoView;
    }

    /**
     * True opens the checkout page, false the settings page.
     */
    public void setGalleryOpen(boolean open) {
        setCurrentItem(open ? 1 : 3, true);
    }

    /**
     * Leaves the editor: forward to the checkout page, back to the camera page.
     */
    public void animateTo(boolean forward) {
        setCurrentItem(forward ? 1 : 0, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getCurrentItem() == 2 && isPhotoZoomed()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean isPhotoZoomed() {
        if (photoView == null || !photoView.isShown() || !(photoView instanceof PhotoView)) {
            return false;
        }
        RectF rect = ((PhotoView) photoView).getDisplayRect();
        // One pixel of slack for rounding of the fitted photo.
        return rect != null && (rect.left < -1 || rect.right > photoView.getWidth() + 1);
    }
}
