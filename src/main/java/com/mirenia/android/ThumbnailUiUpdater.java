package com.mirenia.android;

import android.graphics.Bitmap;

/**
 * Runs on the UI thread; it sets the thumbnail and then redraws every grid view.
 */
class ThumbnailUiUpdater implements Runnable {
    final ThumbnailCallback outer;
    final Bitmap bitmap;
    ThumbnailUiUpdater(ThumbnailCallback outer, Bitmap bitmap) {
        this.outer = outer;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        outer.holder.thumbImage.setImageBitmap(bitmap);
        outer.adapter.fragment.gridView.invalidateViews();
    }
}
