/*
 * A horizontal strip of square image thumbnails inside an inflated panel, kept in step with an
 * ImageStore. loadThumbnails builds one ImageView per stored image and records the selector. Later
 * onImageAdded and onImageRemoved calls add or remove single thumbnails on the UI thread. New
 * thumbnails are always inserted at index 0, so the newest sits first. Clicking a thumbnail asks
 * the EditViewFragment to show that image, and in edit mode also switches the pager, while each
 * ImageData gets a callback that swaps in the full bitmap whenever one arrives.
 */
package com.mirenia.android.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirenia.android.EditViewFragment;
import com.mirenia.android.FragmentsActivity;
import com.mirenia.android.ImageDataListener;
import com.mirenia.android.ImageStore;
import com.mirenia.android.R;
import com.mirenia.android.utils.Analytics;
import com.obmelio.phidias.BitmapPairCallback;
import com.obmelio.phidias.ImageData;

import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailsScrollBar extends RelativeLayout implements ImageDataListener {

    private FragmentsActivity activity;
    private View panel;
    LinearLayout thumbnailsLayout;
    /**
     * Side length in pixels of every thumbnail, fixed in init from the screen width.
     */
    int thumbnailSize;
    EditViewFragment selector;
    /**
     * Maps each ImageData to its ImageView so onImageRemoved can find the view; it is written and
     * read only on the UI thread.
     */
    private HashMap viewsByImage = new HashMap();
    /**
     * Set by loadThumbnails. It chooses the preview or update listener, the click behavior, and
     * whether the first image is opened automatically.
     */
    boolean editMode;

    public ThumbnailsScrollBar(Context context) {
        super(context);
        // Every constructor casts the context to FragmentsActivity, so this view only works inside
        // that activity; the two-argument constructor skips setup in the layout editor.
        init((FragmentsActivity) context);
    }

    public ThumbnailsScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init((FragmentsActivity) context);
        }
    }

    public ThumbnailsScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((FragmentsActivity) context);
    }

    private void init(FragmentsActivity context) {
        activity = context;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (panel == null) {
            panel = inflater.inflate(R.layout.thumbnails_scroll_panel, this, true);
        }

        // Reference to the thumbnail holder
        thumbnailsLayout = (LinearLayout) panel.findViewById(R.id.thumbnails_layout);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        float scale = getResources().getDisplayMetrics().density;
        // 2 dp rounded to pixels, e.g. density 3 gives (int) 6.5 = 6.
        int dpAsPixels = (int) (2 * scale + 0.5f);
        // Consuming every touch on the panel background stops taps from falling through to views
        // behind the strip.
        panel.findViewById(R.id.thumbnail_scroll_panel_background).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Create the square thumbnails with the right size
        thumbnailSize = (screenWidth - dpAsPixels * 3) / 4;

        RelativeLayout panelLayout = (RelativeLayout) panel.findViewById(R.id.edit_view_thumbnails_bar);
        // On a 1080 px screen with 6 px gaps, thumbnailSize = (1080 - 18) / 4 = 265, and the bar
        // is 1080 by 271 px.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(screenWidth, thumbnailSize + dpAsPixels);

        panelLayout.setLayoutParams(layoutParams);
    }


    /**
     * Adds thumbnails for the images of the {@link ImageStore} on the UI thread.
     */
    public void loadThumbnails(final ImageStore imageStore, final EditViewFragment selector, final boolean editMode) {
        // This is used to show (open) the photo in full view after being clicked
        this.selector = selector;
        this.editMode = editMode;

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Add the thumbnails on the UI thread
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Holds the last thumbnail created. Because each one is inserted at index 0, it
                // ends up first in the strip, so it is the one clicked below.
                ImageView observedThumbnail = null;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);

                // Unchecked cast; getImages must return a list of ImageData.
                for (final ImageData image : (ArrayList<ImageData>) imageStore.getImages()) {
                    observedThumbnail = createThumbnail(layoutParams, image);
                }

                // Activate the first one
                if (observedThumbnail != null && !editMode) {
                    // callOnClick goes through the normal click path, including
                    // confirmDiscardChanges, to open that image.
                    observedThumbnail.callOnClick();
                }

                // Activity.runOnUiThread runs at once when already on the UI thread, as here, so
                // loading is hidden right after the click above rather than in a later frame.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!editMode)
                            selector.hideLoading();
                    }
                });

            }
        });
    }

    /**
     * Adds one thumbnail at the front of the strip and registers it in viewsByImage. It must run
     * on the UI thread, and selector must be set before any click.
     */
    final ImageView createThumbnail(LinearLayout.LayoutParams layoutParams, final ImageData image) {
        final ImageView thumbnail = new ImageView(getActivity());

        image.loadThumbnail(thumbnail, null);
        viewsByImage.put(image, thumbnail);

        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the image only when confirmDiscardChanges returns false. The index is
                // looked up at click time, so it stays correct after other thumbnails are inserted
                // or removed.
                if (!selector.confirmDiscardChanges(v)) {

                    int index = thumbnailsLayout.indexOfChild(v);
                    selector.showImage(image, index);

                }
                // In edit mode the pager switches to page 2 even when the discard check kept the
                // current image.
                if (editMode) {
                    FragmentsActivity ac = (FragmentsActivity) selector.getActivity();
                    ac.getViewPager().setCurrentItem(2);

                    Analytics.trackButtonClick( "thumbnail in camera");
                }
            }
        });
        thumbnail.setCropToPadding(true);
        // Receives a full bitmap and a thumbnail and shows the full one, posting to the UI thread
        // so the view is only touched there.
        final BitmapPairCallback listener = new BitmapPairCallback() {
            @Override
            public void onBitmapPair(final Bitmap full, Bitmap thumb) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnail.setImageBitmap(full);
                    }
                });
            }
        };
        // Edit mode listens for previews, otherwise for updates; a thumbnail registers only one of
        // the two.
        if (editMode) {
            image.setPreviewListener(listener);
        }
        else {
            image.setUpdateListener(listener);
        }

        // Index 0 puts the newest thumbnail first and shifts the others right.
        thumbnailsLayout.addView(thumbnail, 0, layoutParams);
        return thumbnail;
    }

    public FragmentsActivity getActivity() {
        return activity;
    }

    /**
     * Requires that loadThumbnails has already set selector, which is used here outside edit mode.
     */
    public void onImageAdded(final ImageData image) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);

                createThumbnail(layoutParams, image);

                // Index 0 matches where createThumbnail just placed the new view.
                if (!editMode)
                    selector.showImage(image, 0);
            }
        });

    }

    public void onImageRemoved(final ImageData image) {
        // On the UI thread, like createThumbnail's put, so an add posted before is found. Taking
        // the entry out of the map first makes a second removal of the same image do nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageView view = (ImageView) viewsByImage.remove(image);
                if (view != null) {
                    removeView(view);
                }
            }
        });
    }

    /**
     * Only disables; passing true leaves whatever transition the strip already has. The new
     * transition turns off appear animations, both for added thumbnails and for neighbours
     * shifting to make room, while keeping removal animations.
     */
    public void setEnableAddAnimation(boolean enabled) {
        if (!enabled) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            thumbnailsLayout.setLayoutTransition(layoutTransition);
        }
    }

    /**
     * Like removeView below, this overrides the ViewGroup method to act on the thumbnail strip
     * instead of this layout's own children.
     */
    public int indexOfChild(View child) {
        return thumbnailsLayout.indexOfChild(child);
    }

    public void removeView(View view) {
        thumbnailsLayout.removeView(view);
    }

    /**
     * Counts thumbnails that are attached and whose whole ancestor chain is visible, which is what
     * isShown checks.
     */
    public int getNumOfVisibleChildren() {
        int count = 0;
        for (int i = 0; i < thumbnailsLayout.getChildCount(); i++) {
            View child = thumbnailsLayout.getChildAt(i);
            if (child.isShown() && child.getVisibility() == VISIBLE) {
                count++;
            }
        }
        return count;
    }

    public int getChildCountInScrollBar() {
        return thumbnailsLayout.getChildCount();
    }

    public View getThumbnailAt(int i) {
        return thumbnailsLayout.getChildAt(i);
    }

    /**
     * Sets an absolute target angle over 100 ms, not an offset; a ViewPropertyAnimator starts
     * without an explicit start call.
     */
    public void rotateChildren(int rotation) {
        int childCount = thumbnailsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            thumbnailsLayout.getChildAt(i).animate().rotation(rotation).setDuration(100);
        }
    }
}
