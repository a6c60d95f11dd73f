/*
 * Holds a bitmap: a capture sets it and a reader later gets it.
 */
package com.mirenia.android.render;

import android.graphics.Bitmap;

public interface BitmapHolder {
  void setBitmap(Bitmap bitmap);
  Bitmap getBitmap();
}
