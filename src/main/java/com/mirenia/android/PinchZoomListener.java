/*
 * Turns pinch gestures into one-step zoom changes on the fragment's camera, kept within zero and
 * the maximum zoom, and pushes the new parameters to the fragment and the camera device.
 */
package com.mirenia.android;

import android.hardware.Camera;
import android.view.ScaleGestureDetector;

/**
 * Listener to handle pinch zooms to zoom in and out
 */
class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final CameraFragment owner;

    PinchZoomListener(CameraFragment cameraFragment) {
        owner = cameraFragment;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean handled = false;
        final Camera.Parameters params = owner.cameraView.getParameters();
        if (params != null) {
            // A scale factor of exactly 1 changes nothing and leaves the event unhandled; at zoom
            // 10 of max 10, spreading still yields 10.
            if (detector.getScaleFactor() > 1) {
                // increase zoom
                params.setZoom(Math.min(params.getZoom() + 1, params.getMaxZoom()));
                handled = true;
            } else if (detector.getScaleFactor() < 1) {
                // decrease zoom
                params.setZoom(Math.max(params.getZoom() - 1, 0));
                handled = true;
            }

            if (handled) {
                owner.applyZoom(params);
                owner.zoomChanged = true;
                // The new zoom reaches the camera only through setParameters; editing params alone
                // does not apply it.
                owner.cameraView.cameraDevice.setParameters(params);
            }
        }
        return handled;
    }
}
