/*
 * Shows a finished bitmap in its image view and hides the optional placeholder; ImageStore builds
 * one for each thumbnail load.
 */
package com.mirenia.android;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.obmelio.phidias.BitmapCallback;

class ThumbnailLoadCallback implements BitmapCallback {
    final ImageStore store;
    final ImageView imageView;
    final View placeholder;

    ThumbnailLoadCallback(ImageStore imageStore, ImageView imageView,
                          View placeholder) {
        this.store = imageStore;
        this.imageView = imageView;
        this.placeholder = placeholder;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap clears the view's image; the background load can deliver null when
        // decoding fails.
        imageView.setImageBitmap(bitmap);
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
    }
}
