/*
 * Caches the three child views of one gallery cell. The adapter stores it as the cell's tag, so
 * recycled cells skip their view lookups.
 */
package com.mirenia.android;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class GalleryViewHolder {
    ImageView thumbImage;
    CheckBox checkBox;
    TextView freeLabel;
    final GalleryFragment fragment;

    GalleryViewHolder(GalleryFragment fragment) {
        this.fragment = fragment;
    }
}
