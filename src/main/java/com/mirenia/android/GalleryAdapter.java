/*
 * Backs the gallery grid with the fragment's image store and presents the images newest first.
 * Each cell reverses its position into the store's list and reuses or inflates a view holding a
 * GalleryViewHolder. It then wires that view to the image shown: the checkbox toggles selection
 * through CheckClickListener, and a GestureDetector on the thumbnail handles taps and double taps.
 * The thumbnail load reports back through a ThumbnailCallback that redraws the cell. Items and ids
 * are simply the positions.
 */
package com.mirenia.android;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.phidias.ImageData;

public class GalleryAdapter extends BaseAdapter {
    final GalleryFragment fragment;
    private LayoutInflater inflater;

    public GalleryAdapter(GalleryFragment fragment, LayoutInflater inflater) {
        super();
        this.fragment = fragment;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return this.fragment.imageStore.getImages().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the image; getView looks the image up directly
        // in the store.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder;
        View newView = convertView;

        // newest images are shown first
        position = this.fragment.imageStore.getImages().size() - position - 1;
        // For a store of 5 images, position 0 maps to index 4 and position 4 to index 0; any index
        // outside that range yields a null view.
        if (position >= 0 && position <= this.fragment.imageStore.getImages().size() - 1) {

            ImageData item = (ImageData) this.fragment.imageStore.getImages().get(position);
            // An image modified less than 3600000 ms (one hour) before the fragment's reference
            // date counts as recent, and it is checked unless it is in the deselected set.
            long diff = this.fragment.referenceDate.getTime() - item.getModifiedDate().getTime();
            boolean checked = diff < 3600000 && !this.fragment.deselected.contains(item);

            // A recycled view already carries its holder as its tag, so its child views are not
            // looked up again.
            if (convertView == null) {
                holder = new GalleryViewHolder(this.fragment);
                newView = this.inflater.inflate(R.layout.grid_gallery_item, null);
                holder.thumbImage = (ImageView) newView.findViewById(R.id.thumbImage);
                holder.checkBox = (CheckBox) newView.findViewById(R.id.itemCheckBox);
                holder.freeLabel = (TextView) newView.findViewById(R.id.free_label);
                newView.setTag(holder);
            } else {
                holder = (GalleryViewHolder) newView.getTag();
            }

            if (item.isLabMissing()) {
                holder.freeLabel.setVisibility(View.VISIBLE);
            } else {
                holder.freeLabel.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind because a recycled view may previously have
            // shown a different image.
            holder.checkBox.setOnClickListener(new CheckClickListener(this, item));
            holder.checkBox.setChecked(checked);

            GestureDetector detector = new GestureDetector(this.fragment.getHostActivity(), new ThumbnailGestureListener(this.fragment, item,
                    holder));
            holder.thumbImage.setOnTouchListener(new GestureTouchListener(this, detector));

            // The checkbox finally shows whether the fragment's selected set contains this image.
            holder.checkBox.setChecked(this.fragment.selected.contains(item));
            item.loadThumbnail(holder.thumbImage, null);
            // The image reports its loaded bitmaps to a ThumbnailCallback tied to this holder.
            item.setResultListener(new ThumbnailCallback(this, holder));
        } else {
            newView = null;
        }

        return newView;
    }

}
