/*
 * Counts down a capture delay and, when time runs out, ends the delay on the owner and takes a
 * picture with the parameters given at construction.
 */
package com.mirenia.android;

import android.hardware.Camera;
import android.os.CountDownTimer;

class CaptureDelayTimer extends CountDownTimer {
    final CameraActivity owner;
    final Camera.Parameters parameters;

    CaptureDelayTimer(CameraActivity cameraActivity, long millisInFuture, long countDownInterval, Camera.Parameters parameters) {
        super(millisInFuture, countDownInterval);

        owner = cameraActivity;
        this.parameters = parameters;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // Nothing happens if the owner's camera device is null by the time the countdown ends.
        if (owner.cameraDevice != null) {
            owner.finishCaptureDelay();
            owner.takePicture(parameters, true);
        }
    }
}
