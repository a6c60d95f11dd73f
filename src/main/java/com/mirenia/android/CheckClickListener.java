/*
 * Toggles one image's selection in the gallery fragment when its checkbox is clicked, then
 * notifies the fragment. After each click the image sits in exactly one of the selected and
 * deselected sets.
 */
package com.mirenia.android;

import android.view.View;
import android.widget.CheckBox;

import com.obmelio.phidias.ImageData;

class CheckClickListener implements View.OnClickListener {
    final GalleryAdapter adapter;
    final ImageData data;

    CheckClickListener(GalleryAdapter adapter, ImageData data) {
        this.adapter = adapter;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkbox = (CheckBox) v;
        // The fragment's selected set, not the checkbox's own state, decides the direction, so the
        // box is set explicitly to match.
        if (adapter.fragment.selected.contains(data)) {
            checkbox.setChecked(false);
            adapter.fragment.selected.remove(data);
            adapter.fragment.deselected.add(data);
        } else {
            checkbox.setChecked(true);
            adapter.fragment.selected.add(data);
            adapter.fragment.deselected.remove(data);
        }
        adapter.fragment.onSelectionChanged();
    }
}
