/*
 * A RelativeLayout cell that always measures square; the constructors only pass through to
 * RelativeLayout, and the four-argument one needs API level 21 because that super constructor
 * exists only there.
 */
package com.mirenia.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

class GalleryItemView extends RelativeLayout {

	public GalleryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GalleryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryItemView(Context context) {
		super(context);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GalleryItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	/**
	 * For example, an exact width spec of 300 px yields a 300 px height whatever layout_height
	 * says.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The width is used for both dimensions, so the item is square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
