package com.mirenia.android;

/**
 * Told when the camera can take commands from the controls and when it cannot, e.g. while a
 * capture is running.
 */
interface CameraAvailabilityListener {
    void disableControls();

    void enableControls();
}
