/*
 * Turns device orientation readings into the camera activity's rotation value. Readings arriving
 * while there is no camera device are ignored. A change either rotates the UI at once or, when
 * lockMode is 2, is held in pendingOrientation.
 */
package com.mirenia.android;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationWatcher extends OrientationEventListener {
    final CameraActivity camera;

    public OrientationWatcher(CameraActivity activity, Context context) {
        super(context);
        this.camera = activity;
        // The listener starts disabled, so no readings arrive until it is enabled.
        disable();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown orientations are ignored, so the last known orientation is kept.
        if (camera.cameraDevice == null || orientation == ORIENTATION_UNKNOWN)
            return;

        int newOrientation = CameraActivity.computeRotation(this.camera, orientation);

        if (newOrientation == camera.orientation)
            return;

        camera.orientation = newOrientation;
        if (camera.lockMode == 2) {
            camera.pendingOrientation = camera.orientation;
        } else {
            camera.rotateUi();
        }
    }
}
