/*
 * Forwards every touch on a thumbnail to its GestureDetector and reports the event as consumed
 * whenever the detector consumes it.
 */
package com.mirenia.android;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final GalleryAdapter adapter;
    final GestureDetector detector;

    GestureTouchListener(GalleryAdapter adapter, GestureDetector detector) {
        this.adapter = adapter;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
