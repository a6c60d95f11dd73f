/*
 * Interprets gestures on a gallery thumbnail: a confirmed single tap acts like clicking the cell's
 * checkbox, and a double tap opens the image through the fragment.
 */
package com.mirenia.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obmelio.phidias.ImageData;

class ThumbnailGestureListener extends GestureDetector.SimpleOnGestureListener {
    final GalleryFragment fragment;
    private final ImageData data;
    private final GalleryViewHolder holder;

    public ThumbnailGestureListener(GalleryFragment fragment, ImageData data, GalleryViewHolder holder) {
        super();
        this.fragment = fragment;
        this.data = data;
        this.holder = holder;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown lets the detector keep delivering the taps and double taps
        // that follow.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // callOnClick runs the checkbox's CheckClickListener, so the selection changes exactly as
        // for a direct checkbox tap.
        holder.checkBox.callOnClick();
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        GalleryFragment.openImage(fragment, data);
        return true;
    }
}
