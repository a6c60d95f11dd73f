/*
 * Single-method listener that is told when a bitmap has finished loading.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;

public interface BitmapListener {
	void onBitmapLoaded(Bitmap bitmap);
}
