package com.mirenia.android.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn through the matrix of its {@link PhotoViewAttacher}. A new drawable is fitted
 * into the view again.
 */
public class PhotoView extends ImageView {
    PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    /**
     * The drawable's bounds in view coordinates, or null while there is no drawable.
     */
    public RectF getDisplayRect() {
        return attacher == null ? null : attacher.getDisplayRect();
    }
}
