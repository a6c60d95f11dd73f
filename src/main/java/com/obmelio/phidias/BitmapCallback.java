/*
 * Receives a loaded bitmap from ImageCache or ImageLoadTask; the bitmap may be null when decoding
 * failed.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapReady(Bitmap bitmap);
}
