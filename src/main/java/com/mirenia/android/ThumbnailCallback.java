/*
 * Receives an image and lab bitmap pair and posts the image to the UI thread to update the
 * holder's thumbnail. With no host activity the result is dropped.
 */
package com.mirenia.android;

import android.graphics.Bitmap;

import com.obmelio.phidias.BitmapPairCallback;

class ThumbnailCallback implements BitmapPairCallback {
    final GalleryAdapter adapter;
    final GalleryViewHolder holder;

    ThumbnailCallback(GalleryAdapter adapter, GalleryViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onBitmapPair(final Bitmap image, final Bitmap lab) {
        if(adapter.fragment.getHostActivity() != null)
            adapter.fragment.getHostActivity().runOnUiThread(new ThumbnailUiUpdater(this, image));
    }
}
