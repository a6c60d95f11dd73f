/*
 * Single-method callback that receives two bitmaps at once, named screen and camera.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;

public interface BitmapPairCallback {
	void onBitmapPair(Bitmap screen, Bitmap camera);
}
