package com.mirenia.android;

/**
 * Receives text messages about camera events.
 */
interface CameraEventListener {
    void onMessage(String message);
}
