/*
 * Reacts to the camera's shutter moment by starting the owner's shutter animation and progress
 * indicator, counting the shot, and running any pending post-shutter action.
 */
package com.mirenia.android;

import android.hardware.Camera;

class CaptureShutterCallback implements Camera.ShutterCallback {
    final CameraActivity owner;

    CaptureShutterCallback(CameraActivity cameraActivity) {
        owner = cameraActivity;
    }

    @Override
    public void onShutter() {

        owner.cameraUi.startShutterAnimation();
        owner.cameraUi.showProgress();
        owner.shutterCount.incrementAndGet();
        if (owner.hasPostShutterAction) {
            owner.runPostShutterAction();
        }
    }
}
