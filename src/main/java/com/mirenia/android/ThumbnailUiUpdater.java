/*
 * Runs on the UI thread to put a loaded bitmap into a gallery cell's thumbnail, then redraws every
 * visible cell of the grid.
 */
package com.mirenia.android;

import android.graphics.Bitmap;

class ThumbnailUiUpdater implements Runnable {
    final ThumbnailCallback callback;
    final Bitmap bitmap;
    ThumbnailUiUpdater(ThumbnailCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        callback.holder.thumbImage.setImageBitmap(bitmap);
        callback.adapter.fragment.gridView.invalidateViews();
    }
}
