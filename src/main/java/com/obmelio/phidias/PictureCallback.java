/*
 * Receives either a captured Bitmap or a raw YUV frame split into planes.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;

public interface PictureCallback {
    public void onBitmapCaptured(Bitmap bitmap);
    public void onYuvFrame(byte[] y, int width, byte[] u, byte[] v);
}
