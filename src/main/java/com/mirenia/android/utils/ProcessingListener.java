/*
 * Callbacks for delivering a processed bitmap and signalling start or failure.
 */
package com.mirenia.android.utils;

import android.graphics.Bitmap;

public interface ProcessingListener {

    public void onBitmap(Bitmap bitmap);
    public void onProcessingStarted();
    public void onProcessingFailed();
}
