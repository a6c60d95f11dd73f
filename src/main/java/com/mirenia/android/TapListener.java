package com.mirenia.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles single taps on the camera preview
 */
class TapListener extends GestureDetector.SimpleOnGestureListener {
    final CameraFragment owner;

    TapListener(CameraFragment cameraFragment) {

        owner = cameraFragment;
    }

    /**
     * Focus runs only when the camera view, its preview holder and focus handler all exist;
     * otherwise the tap is unhandled.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean handled = false;
        if (owner.cameraView != null && owner.cameraPreviewHolder != null && owner.cameraView != null && owner.cameraView.getFocusHandler() != null) {
            owner.setupAutoFocus();
            owner.cameraView.getFocusHandler().focusAt(event);
            handled = true;
        }
        return handled;
    }
}
