/*
 * Shows one image at a time from an ImageStore and lets the user pan and zoom it, or paint
 * foreground and background labels on a DrawingView laid over the photo, then save or discard
 * those labels. The store supplies bitmaps and removal callbacks; showImage switches the current
 * image, and the tool buttons switch modes through setMode and turn drawing or zoom on and off.
 * Edits are tracked by hasChanges, which always matches the save button's enabled state, and
 * backupBitmap keeps the labels to restore on discard. A deleted image stays restorable for a few
 * seconds through deletedImage and deletedThumbnail, and most button actions first call
 * finalizeDeletion to commit or keep that pending deletion. The store can be handed over before or
 * after onCreateView, and each path registers the listeners that the other cannot.
 */
package com.mirenia.android;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirenia.android.AppSettings;
import com.mirenia.android.photoview.PhotoView;
import com.mirenia.android.photoview.PhotoViewAttacher;
import com.mirenia.android.ui.TextViewWithFont;
import com.mirenia.android.ui.ThumbnailsScrollBar;
import com.mirenia.android.utils.Analytics;
import com.mirenia.android.utils.LockableViewPager;
import com.mirenia.android.utils.ViewClickForwarder;
import com.obmelio.phidias.BitmapCallback;
import com.obmelio.phidias.ImageData;

import java.util.Locale;

/**
 * Also serves as the listener for touches on its own root view, for label and undo-stack changes
 * from the DrawingView, and for image events from the ImageStore.
 */
public class EditViewFragment extends Fragment implements View.OnTouchListener,
        StateListener, VisibilityListener, ImageDataListener {

    /**
     * Ties the photo view to the drawing view so the overlay follows the photo's matrix. Zoom is
     * on only in pan mode.
     */
    PhotoViewAttacher photoViewAttacher;
    // Views
    ImageView photoView;
    /**
     * Overlay canvas that holds the label bitmap of the current image. It reports back to this
     * fragment through the two listeners set in onCreateView.
     */
    DrawingView drawingView;
    ThumbnailsScrollBar thumbnailsScrollBar;
    ProgressBar loadingPanel;
    /**
     * Set only inside setMode's UI runnable, and at most one of the two is true. The tool buttons
     * check them so a second click on the active tool does not run the filter again.
     */
    boolean foregroundMode = false;
    boolean backgroundMode = false;
    /**
     * Each tool button is a LinearLayout whose child 0 is the icon and child 1 the label. setMode
     * and setToolsEnabled index the children this way.
     */
    LinearLayout backgroundButton;
    LinearLayout moveButton;
    LinearLayout foregroundButton;
    /**
     * The back text view and back arrow view pass their clicks to this button through
     * ViewClickForwarder, so the back logic lives only in its listener.
     */
    protected ImageButton backArrowButton;
    // State
    ImageData currentImage;
    /**
     * Thumbnail at the index passed to showImage. deleteCurrentImage hides it and keeps it as
     * deletedThumbnail.
     */
    ImageView currentThumbnail;
    /**
     * Alpha given to the icon and label of a disabled button. Enabled buttons get 1.0.
     */
    float disabledAlpha = 0.3f;
    /**
     * Written only by setSaveEnabled. It becomes true as soon as FG or BG mode is entered, even
     * before any stroke is drawn.
     */
    boolean hasChanges = false;
    private LinearLayout undoButton;
    private LinearLayout saveButton;
    private View checkoutButton;
    // State of the deleted-image message and its undo button, written by the undo timers too
    volatile boolean undoShown;
    /**
     * Consumed by finalizeDeletion, which resets it on every call.
     */
    volatile boolean undoPending;
    // Counts the deletions, so only the newest one's timer arms undoPending
    volatile int deletionCount;
    TextView undoDeleteButton;
    LinearLayout deletedMessage;
    /**
     * Set through setImageStore. Loading, filtering, saving and deleting all go through it.
     */
    ImageStore imageStore;
    AppSettings preferences;
    ImageView deletedThumbnail;
    /**
     * deletedImage and deletedThumbnail are non-null together while a deletion can still be
     * undone. The undo button clears both, and finalizeDeletion clears both when it commits.
     */
    ImageData deletedImage;
    /**
     * Content view of the confirm dialog. It holds the checkbox that the Yes handler reads.
     */
    LinearLayout deleteDialogView;
    /**
     * The Yes path deletes from the store at once, with no undo window. The next position is the
     * current index capped at count minus 2. With 5 thumbnails, deleting index 4 selects index 3,
     * while deleting index 1 selects index 1. The null check covers a position that returns no
     * thumbnail.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    int nextImageIndex;
                    nextImageIndex = Math.min(thumbnailsScrollBar.indexOfChild(currentThumbnail), thumbnailsScrollBar.getChildCountInScrollBar() - 2);

                    imageStore.deleteImage(currentImage);
                    View next = thumbnailsScrollBar.getThumbnailAt(nextImageIndex);
                    if (next != null) {
                        next.callOnClick();
                    }
                    // Drops tracking of any label changes on the deleted image.
                    setSaveEnabled(false);
                    CheckBox check = (CheckBox) deleteDialogView.findViewById(R.id.dont_shoe_again_checkbox);
                    // A checked box enables fast delete, so later deletions skip this dialog and
                    // use the undoable path in the delete button.
                    if (check != null && check.isChecked()) {
                        Analytics.trackButtonClick("fast delete checkbox");
                        preferences.enableFastDelete();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // "No" button clicked
                    break;
            }
        }
    };
    /**
     * Mutable ARGB_8888 copy of the labels, taken when the drawing view is shown and again after a
     * save. discardChanges writes it back into the current image.
     */
    Bitmap backupBitmap;
    private AlertDialog deleteDialog;
    /**
     * The dialog is built once in onCreateView and shown again for each delete.
     */
    private AlertDialog.Builder deleteDialogBuilder;
    ImageView whiteArrow;
    /**
     * Checked at the start of every pass of showArrowAnimation, so clearing it ends the loop when
     * the next pass would begin.
     */
    private boolean arrowAnimationEnabled = true;

    /**
     * Builds the delete dialog and binds the views and buttons. It wires the zoom attacher to the
     * drawing view, registers with the store if one is already set, and finally selects pan mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root must be a LinearLayout, and the container must be a LockableViewPager because
        // of the cast below.
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.edit_view, container, false);

        deleteDialogView = (LinearLayout) inflater.inflate(R.layout.delete_dialog, container, false);

        deleteDialogBuilder = new AlertDialog.Builder(getActivity());
        deleteDialog = deleteDialogBuilder.setMessage(getResources().getString(R.string.edit_view_delete_alert))
                .setView(deleteDialogView)
                .setPositiveButton(getResources().getString(R.string.edit_view_alert_yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.edit_view_alert_no), dialogClickListener)
                .create();

        // Apply settings
        preferences = AppSettings.getInstance(getActivity());

        thumbnailsScrollBar = (ThumbnailsScrollBar) rootView
                .findViewById(R.id.edit_view_thumbnails_layout);

        photoView = (ImageView) rootView
                .findViewById(R.id.edit_view_photo_view);

        drawingView = (DrawingView) rootView.findViewById(R.id.drawing_view);
        drawingView.setLabelsChangedListener(this);
        drawingView.setUndoStackChangeListener(this);
        bindButtons(rootView);

        // The attacher starts with zoom off; the pan click at the end of this method turns it on.
        photoViewAttacher = new PhotoViewAttacher(photoView,
                drawingView);
        photoViewAttacher.setZoomEnabled(false);
        // The drawing view receives every later matrix change, and the next line gives it the
        // starting matrix so the two are aligned from the first frame.
        photoViewAttacher
                .setMatrixListener(drawingView);
        drawingView.setImageMatrix(photoView.getImageMatrix());

        // onTouch always returns true, so touches that no child handles stop at the root.
        rootView.setOnTouchListener(this);
        loadingPanel = (ProgressBar) rootView.findViewById(R.id.loadingPanel);
        // Hands the photo view to the pager, which ties this fragment to being hosted in a
        // LockableViewPager.
        LockableViewPager pager = (LockableViewPager) container;
        pager.setPhotoView(photoView);

        // Populate the drawer with the latest image store
        if (imageStore != null) {
            // The scroll bar is registered before the thumbnails are loaded, so it gets store
            // events from then on.
            imageStore.addListener(thumbnailsScrollBar);
            thumbnailsScrollBar.loadThumbnails(imageStore, this, false);
            imageStore.addListener(this);
        }


        whiteArrow = (ImageView) rootView.findViewById(R.id.edit_view_white_arrow_animation);
        // Turns off the scroll bar's add animation for this view.
        thumbnailsScrollBar.setEnableAddAnimation(false);

        undoDeleteButton = (TextView) rootView.findViewById(R.id.undo_delete_button);
        deletedMessage = (LinearLayout) rootView.findViewById(R.id.image_deleted_message);

        undoDeleteButton.setClickable(false);
        deletedMessage.setClickable(false);

        // Restores the hidden thumbnail and selects it again. deletedImage is cleared before the
        // click, so any finalizeDeletion reached from that click finds no pending deletion and
        // commits nothing.
        undoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deletedImage != null && deletedThumbnail != null) {
                    deletedThumbnail.setVisibility(View.VISIBLE);
                    deletedImage = null;
                    deletedThumbnail.callOnClick();
                    deletedThumbnail = null;
                    // Fades out over 200 ms. The view is set to GONE on both end and cancel, so an
                    // interrupted fade still hides it.
                    undoDeleteButton.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            undoDeleteButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            undoDeleteButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();

                    // Same fade and hide for the message, in step with the button.
                    deletedMessage.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            deletedMessage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            deletedMessage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                }
            }
        });

        // The fragment is not resumed yet, so setMode skips its styling here. Only the zoom and
        // drawing state from the pan listener take effect.
        moveButton.callOnClick();

        return rootView;
    }

    /**
     * The arrow hint is checked on each resume and runs only while the edit tutorial is unseen and
     * the arrow is not hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!preferences.isEditTutorialShown() && !preferences.isArrowHidden()) {
            showArrowAnimation();
        }
    }

    /**
     * New thumbnails come through the scroll bar's own store listener, so nothing is needed here.
     */
    @Override
    public void onImageAdded(ImageData image) {
    }

    @Override
    public void onImageRemoved(ImageData image) {
        // An exported picture's labels are recycled: the editor lets go of them and their changes.
        if (image.equals(currentImage)) {
            // If the removed image is the one being edited, its change tracking ends and the
            // overlay is hidden.
            setSaveEnabled(false);
            hideDrawingView();
        }
        // When nothing is left to show, the photo is cleared on the UI thread because this
        // callback is wrapped for any thread. Setting resource 0 and then a null drawable empties
        // the view.
        if (thumbnailsScrollBar.getNumOfVisibleChildren() == 0 || imageStore.getImages().isEmpty()) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoView.setImageResource(0);
                        photoView.setImageDrawable(null);
                        currentImage = null;
                    }
                });
            }
            // setToolsEnabled posts to the UI thread itself, so it can be called here directly.
            setToolsEnabled(false);
        }
    }

    /**
     * Check if the current image has been deleted, if so, show the first image available
     */
    public void selectFirstAvailable() {
        // A current image missing from the store causes a click on thumbnail 0, which shows the
        // first image. A null result is skipped when there are no thumbnails.
        if (!imageStore.getImages().contains(currentImage)) {
            View child = thumbnailsScrollBar.getThumbnailAt(0);
            if (child != null) {
                child.callOnClick();
            }
        }
    }

    /**
     * Finds the buttons and attaches their listeners. The extra text and arrow views wrap the back
     * or forward arrow button in a ViewClickForwarder, so each direction has one listener.
     */
    private void bindButtons(LinearLayout rootView) {
        LinearLayout deleteButton = (LinearLayout) rootView
                .findViewById(R.id.edit_view_delete_button);

        moveButton = (LinearLayout) rootView.findViewById(R.id.edit_view_move_button);
        backgroundButton = (LinearLayout) rootView.findViewById(R.id.edit_view_bg_button);
        foregroundButton = (LinearLayout) rootView.findViewById(R.id.edit_view_fg_button);
        undoButton = (LinearLayout) rootView.findViewById(R.id.edit_view_undo_button);
        saveButton = (LinearLayout) rootView.findViewById(R.id.edit_view_save_button);
        backArrowButton = (ImageButton) rootView.findViewById(R.id.edit_view_back_to_camera_button_arrow);
        View backArrowTextButton = rootView.findViewById(R.id.edit_view_back_to_camera_button);
        backArrowTextButton.setOnClickListener(new ViewClickForwarder(backArrowButton));
        View backArrow = rootView.findViewById(R.id.edit_view_back);
        backArrow.setOnClickListener(new ViewClickForwarder(backArrowButton));

        ImageButton forwardArrowButton = (ImageButton) rootView.findViewById(R.id.edit_view_forward_to_checkout_button_arrow);
        // The same view as forwardArrowTextButton. fillCheckoutLocation measures it.
        checkoutButton = rootView.findViewById(R.id.edit_view_forward_to_checkout_button);
        View forwardArrowTextButton = rootView.findViewById(R.id.edit_view_forward_to_checkout_button);
        View save = rootView.findViewById(R.id.save_text);
        forwardArrowTextButton.setOnClickListener(new ViewClickForwarder(forwardArrowButton));
        View forwardArrow = rootView.findViewById(R.id.edit_view_forward);
        forwardArrow.setOnClickListener(new ViewClickForwarder(forwardArrowButton));
        // The save text is wired to the forward arrow, not to the save button.
        save.setOnClickListener(new ViewClickForwarder(forwardArrowButton));

        // Switches to pan and force-commits any earlier pending deletion before a new one takes
        // the undo slot, then takes the fast path or asks through the dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentImage != null) {
                    moveButton.callOnClick();
                    finalizeDeletion(true);
                    if (preferences.isFastDeleteEnabled()) {
                        deleteCurrentImage();
                        // deleteCurrentImage only hides the image and leaves the store deletion to
                        // finalizeDeletion, so a size of 1 here means the hidden image was the
                        // last one.
                        if (imageStore.getImages().size() == 1) {
                            photoView.setImageResource(0);
                            photoView.setImageDrawable(null);
                            currentImage = null;
                        }
                    } else {
                        showDeleteDialog();
                    }
                }
            }
        });
        // Pan mode turns zoom on and drawing off. A pending deletion is committed only if its undo
        // window has passed.
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeDeletion(false);
                setMode(ToolMode.PAN);
                photoViewAttacher.setZoomEnabled(true);
                drawingView.setDrawingEnabled(false);
            }
        });
        // Enters background labelling. Without earlier changes it runs the store's edit on a
        // worker thread while loading is shown. When hasChanges is already true, such as after
        // switching from FG, the existing labels are kept.
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backgroundMode && currentImage != null) {
                    ((FragmentsActivity) getActivity()).showEditTutorial();
                    finalizeDeletion(false);
                    setMode(ToolMode.BG);
                    // Don't apply the filter when editing an image that has changes, just use the existing labbitmap
                    if (!hasChanges) {
                        showLoading();
                        photoViewAttacher.setLoading(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                imageStore.applyEdit(currentImage);
                            }
                        }).start();
                    }
                    showDrawingView();
                    if (!hasChanges)
                        currentImage.showImage(photoView, loadingPanel);
                    photoViewAttacher.setZoomEnabled(false);
                    drawingView.setDrawingEnabled(true);
                    // In #AARRGGBB form this is red at alpha 0x64, or 100 of 255.
                    drawingView.setColor("#64FF0000");
                    // Marks changes at once on entering the mode. A later switch to FG therefore
                    // skips applyEdit and showImage.
                    setSaveEnabled(true);
                }
            }
        });
        // Same flow as the background button, with a blue brush for foreground labels.
        foregroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!foregroundMode && currentImage != null) {
                    ((FragmentsActivity) getActivity()).showEditTutorial();
                    finalizeDeletion(false);
                    setMode(ToolMode.FG);
                    // Don't apply the filter when editing an image that has changes, just use the existing labbitmap
                    if (!hasChanges) {
                        showLoading();
                        photoViewAttacher.setLoading(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                imageStore.applyEdit(currentImage);
                            }
                        }).start();
                    }
                    showDrawingView();
                    if (!hasChanges)
                        currentImage.showImage(photoView, loadingPanel);
                    photoViewAttacher.setZoomEnabled(false);
                    drawingView.setDrawingEnabled(true);
                    drawingView.setColor("#640000FF");
                    setSaveEnabled(true);
                }
            }
        });
        // Commits an expired deletion, then steps the drawing view's undo stack back once.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeDeletion(false);
                drawingView.undo();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeDeletion(false);
                saveChanges();
            }
        });
        // If confirmDiscardChanges shows its dialog, it returns true and the pager stays. The
        // dialog's buttons call this click again with hasChanges now false, so the second pass
        // navigates back.
        backArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeDeletion(true);
                if (!confirmDiscardChanges(v)) {
                    ((FragmentsActivity) getActivity()).getViewPager()
                            .animateTo(false);
                }

            }
        });

        // Saves without asking, then moves the pager forward. saveChanges does nothing when there
        // are no changes.
        forwardArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeDeletion(true);
                saveChanges();
                ((FragmentsActivity) getActivity()).getViewPager().animateTo(
                        true);
            }
        });

    }

    /**
     * Begins saving the changes of the current image. Without changes nothing is saved, as the
     * drawing view may still hold the labels of another image.
     */
    final void saveChanges() {
        // Both conditions are needed: without hasChanges the canvas may still hold another image's
        // labels.
        if (currentImage != null && hasChanges) {
            Analytics.trackButtonClick("save changes in edit");
            showLoading();
            currentImage.saveLabBitmap(drawingView.getCanvasBitmap());
            // Marked as edited only when strokes are on the undo stack, not merely because a mode
            // was entered.
            if (drawingView.canUndo()) {
                currentImage.markEdited();
            }
            imageStore.saveImage(currentImage);
            // Clears hasChanges before the load callback, so the callback caches the bitmap unless
            // editing started again in the meantime.
            setSaveEnabled(false);
            // Captured so the callback can tell whether the selection changed while the load was
            // running.
            final ImageData image = currentImage;
            imageStore.loadBitmap(currentImage, new BitmapCallback() {
                @Override
                public void onBitmapReady(final Bitmap bitmap) {
                    loadingPanel.setVisibility(View.GONE);
                    if (!hasChanges && image.equals(currentImage)) {
                        image.cacheLabImage(bitmap);
                    }
                }
            }, drawingView.canUndo(), false);

            // Greys out the undo button, since the saved labels are now the starting point.
            onVisibilityChanged(false);
            // The saved labels are what later undo and discard go back to.
            backupBitmap = drawingView.getCanvasBitmap().copy(Bitmap.Config.ARGB_8888, true);
            drawingView.setCanvasBitmap(drawingView.getCanvasBitmap());
            // Leaves edit mode for pan after saving.
            moveButton.callOnClick();
        }
    }

    /**
     * Keeps the save button's look, its enabled state and hasChanges in step. Every change to
     * hasChanges goes through here.
     */
    private void setSaveEnabled(boolean state) {

        saveButton.getChildAt(0).setAlpha(state ? 1.0f : disabledAlpha);
        saveButton.getChildAt(1).setAlpha(state ? 1.0f : disabledAlpha);
        saveButton.setEnabled(state);

        hasChanges = state;
    }

    /**
     * Shows the drawing view on top of the photo view.
     */
    final void showDrawingView() {
        // Only update the bitmap if the drawing view is not already shown
        if (!drawingView.isShown()) {
            // With labels in memory, the backup and canvas come from them at once. Otherwise they
            // are filled asynchronously, and the callback is skipped if the fragment has been
            // detached.
            if (currentImage.getLabBitmap() != null) {
                // Only taken when the drawing view is hidden, so switching between FG and BG keeps
                // the backup from before any strokes since the last save. The copy is mutable
                // ARGB_8888, and discardChanges writes it back.
                backupBitmap = currentImage.getLabBitmap().copy(Bitmap.Config.ARGB_8888, true);
                drawingView.setCanvasBitmap(currentImage.getLabBitmap());
            } else
                currentImage.requestImage(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(final Bitmap bitmap) {
                        if (getActivity() != null) {

                            drawingView.setCanvasBitmap(bitmap);
                            backupBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    }
                });
        }
        // The overlay appears at once, even while an asynchronous request is still pending.
        drawingView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the drawing view.
     */
    final void hideDrawingView() {
        // INVISIBLE keeps the layout slot. isShown then returns false, so the next showDrawingView
        // reloads the bitmap and takes a new backup.
        drawingView.setVisibility(View.INVISIBLE);

    }

    /**
     * Removes the current image from view, keeping it restorable through the undo button.
     */
    final void deleteCurrentImage() {
        // Commits any earlier deletion, because only one deletion can be held for undo at a time.
        finalizeDeletion(true);
        undoDeleteButton.setVisibility(View.VISIBLE);
        deletedMessage.setVisibility(View.VISIBLE);
        // Stays false until the fade-in ends. The cancel handler does not set it, so a cancelled
        // fade-in keeps the timer from arming undo.
        undoShown = false;
        // Cleared first: a listener of an earlier fade out would hide them again.
        undoDeleteButton.animate().setListener(null).alpha(1).setDuration(200).start();
        deletedMessage.animate().setListener(null).alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                undoShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();

        // Save for undo
        deletedImage = currentImage;
        // The thumbnail is hidden, not removed, so undo can make it visible again.
        deletedThumbnail = currentThumbnail;
        if (currentThumbnail != null)
            currentThumbnail.setVisibility(View.GONE);
        undoPending = false;
        // Numbers this deletion. Example: deleting A makes count 1, and deleting B two seconds
        // later makes count 2. A's timer then sees 1 != 2 and does nothing, while B's timer arms
        // undoPending.
        final int deletion = ++deletionCount;
        // Undo window of 5 s. undoPending is set only if the fade-in has finished by then and no
        // later deletion has started its own window. Nothing is committed when the timer fires;
        // the next finalizeDeletion call, from any tool button or image switch, performs the
        // delete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (undoShown && deletion == deletionCount) {
                    undoPending = true;
                }
            }
        }).start();

        // Picks the neighbour to show. With 3 thumbnails, index 2 goes back to 1 and index 0 moves
        // to 1. With one thumbnail, index 0 stays 0 and equals the current one, so the photo is
        // cleared instead.
        int index = thumbnailsScrollBar.indexOfChild(currentThumbnail);

        if (index == thumbnailsScrollBar.getChildCountInScrollBar() - 1) {
            index = Math.max(index - 1, 0);
        } else {
            index++;
        }
        View newPhotoView = thumbnailsScrollBar.getThumbnailAt(index);
        if (newPhotoView != null && !newPhotoView.equals(currentThumbnail)) {
            newPhotoView.callOnClick();
        } else {
            photoView.setImageResource(0);
            photoView.setImageDrawable(null);
            currentImage = null;
        }
        // The deleted image's label changes are no longer tracked.
        setSaveEnabled(false);
    }

    /**
     * Commits the held deletion when the timer has armed undoPending or when force is set;
     * otherwise the deletion stays undoable. When committing, the undo UI fades out over 400 ms
     * and the image is deleted from the store.
     */
    public void finalizeDeletion(boolean force) {

        // Finalize a pending deletion once the undo time has passed, or when forced
        if (deletedImage != null && deletedThumbnail != null) {
            if ((undoPending || force)) {
                undoDeleteButton.animate().alpha(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        undoDeleteButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        undoDeleteButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                deletedMessage.animate().alpha(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        deletedMessage.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        deletedMessage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                deletedThumbnail = null;
                imageStore.deleteImage(deletedImage);
                deletedImage = null;
            }
        }
        // Reset on every call, so an armed flag serves only the first finalize after the timer
        // fires.
        undoPending = false;

    }

    /**
     * Reuses the dialog built in onCreateView.
     */
    final void showDeleteDialog() {
        if (currentImage != null)
            deleteDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refreshes the attacher whenever the fragment pauses.
        photoViewAttacher.refresh();
    }

    /**
     * Displays an image in the edit view.
     */
    public void showImage(final ImageData image, int index) {
        // Runs when a different image is chosen, or when the photo view has no display rect yet.
        // Selecting the image already on screen does nothing.
        if (!image.equals(currentImage) || ((PhotoView) photoView).getDisplayRect() == null) {
            finalizeDeletion(false);
            moveButton.callOnClick();
            // Change tracking of the previous image ends here without a prompt. Callers that need
            // a prompt use confirmDiscardChanges first.
            setSaveEnabled(false);
            // FG and BG stay disabled for an image whose labels are missing.
            setToolsEnabled(!image.isLabMissing());

            showLoading();

            if (currentImage != null)
                currentImage.clearCache();

            // Set before the load so the callback can check the image is still current.
            currentImage = image;

            // The result is dropped if editing has begun or the fragment is detached. On the UI
            // thread it is also dropped if another image was selected meanwhile, so a slow load
            // cannot replace a newer one.
            imageStore.loadBitmap(image, new BitmapCallback() {
                @Override
                public void onBitmapReady(final Bitmap bitmap) {
                    if (!hasChanges && getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (image.equals(currentImage)) {
                                    photoView.setImageBitmap(bitmap);
                                    if (loadingPanel != null)
                                        loadingPanel.setVisibility(View.GONE);
                                    hideDrawingView();
                                }
                            }
                        });
                }
            }, false, false);
            // Index refers to the scroll bar's thumbnail order.
            currentThumbnail = (ImageView) thumbnailsScrollBar.getThumbnailAt(index);
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. It does nothing while detached.
     */
    private void setToolsEnabled(final boolean state) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    foregroundButton.getChildAt(0).setAlpha(
                            state ? 1.0f : disabledAlpha);
                    foregroundButton.getChildAt(1).setAlpha(
                            state ? 1.0f : disabledAlpha);
                    foregroundButton.setEnabled(state);

                    backgroundButton.getChildAt(0).setAlpha(
                            state ? 1.0f : disabledAlpha);
                    backgroundButton.getChildAt(1).setAlpha(
                            state ? 1.0f : disabledAlpha);
                    backgroundButton.setEnabled(state);
                }
            });

        }
    }

    /**
     * Consumes every touch that reaches the root view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }


    public void setImageStore(ImageStore imageStore) {

        // Populate the drawer with the latest image store
        this.imageStore = imageStore;
        // The store may arrive before or after onCreateView. Whichever runs second registers the
        // scroll bar.
        if (thumbnailsScrollBar != null) {
            imageStore.addListener(thumbnailsScrollBar);
            thumbnailsScrollBar
                    .loadThumbnails(imageStore, this, false);
        }
        // Registered on every call, whether or not the view exists yet.
        imageStore.addListener(this);


    }

    /**
     * Returns true only when it has shown the save-or-discard dialog, and the caller must then
     * wait. Either button clears hasChanges and clicks the view again, and that second pass
     * returns false. With changes but no strokes, it saves silently and returns false.
     */
    public boolean confirmDiscardChanges(final View view) {
        // Add a question to discard changes or save
        boolean returnValue;
        if (hasChanges && drawingView.canUndo()) {
            returnValue = true;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            discardChanges();
                            setSaveEnabled(false);
                            view.callOnClick();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            saveChanges();
                            view.callOnClick();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.edit_view_save_changes_alert))
                    .setPositiveButton(getResources().getString(R.string.edit_view_alert_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.edit_view_alert_no), dialogClickListener)
                    .show();
        } else {
            if (hasChanges) { // Save changes when there is nothing to undo
                saveChanges();
            }
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Discards the unsaved changes and restores the backed-up lab bitmap.
     */
    final void discardChanges() {

        // Pan mode first, so drawing is off before the labels are replaced.
        moveButton.callOnClick();

        // Show the original image again
        imageStore.loadThumbnail(currentImage, photoView, loadingPanel, false, false);

        hideDrawingView();

        // Writes the pre-edit labels back into the image. backupBitmap comes from the last
        // showDrawingView or save.
        currentImage.saveLabBitmap(backupBitmap);
    }

    /**
     * Callable from any thread, but it needs an attached activity.
     */
    public void showLoading() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingPanel.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Same threading rule as showLoading.
     */
    public void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingPanel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStateChanged(final boolean state) {

        // Kept, so the input is unlocked in the activity it was locked in after a detach too.
        final FragmentsActivity activity = (FragmentsActivity) getActivity();
        // Input stays locked until the worker thread finishes filtering, and is unlocked through
        // the captured activity.
        activity.lockInput();
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filtering runs off the UI thread. Only when state is true is the overlay redrawn
                // afterwards.
                imageStore.setFiltered(currentImage, state);
                if (state && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingView.invalidate();
                        }
                    });

                }
                if (getActivity() != null)
                    hideLoading();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.unlockInput();

                    }
                });
            }
        }).start();

    }

    /**
     * Enables the undo button only while state is true. saveChanges passes false.
     */
    @Override
    public void onVisibilityChanged(boolean state) {

        undoButton.getChildAt(0).setAlpha(state ? 1.0f : disabledAlpha);
        undoButton.getChildAt(1).setAlpha(state ? 1.0f : disabledAlpha);
        undoButton.setEnabled(state);
    }

    /**
     * x is the button's screen x modulo the drawing view's width, which maps a pager-offset
     * position into one page. For example, a width of 1080 and x 1100 give 20. y is the button's
     * vertical centre. The drawing view must have a non-zero width.
     */
    public void fillForegroundLocation(Point locationVec) {
        int[] location = new int[2];

        if (foregroundButton != null) {
            foregroundButton.getLocationOnScreen(location);
            locationVec.x = location[0] % this.drawingView.getWidth();
            locationVec.y = location[1] + (this.foregroundButton.getHeight() / 2);
        }
    }

    /**
     * Gives the centre of the checkout button. Without the button it writes -100,-100, a point off
     * screen.
     */
    public void fillCheckoutLocation(Point locationVec) {
        int[] location = new int[2];
        if (checkoutButton != null) {
            checkoutButton.getLocationOnScreen(location);
            locationVec.x = location[0] % this.drawingView.getWidth() + (this.checkoutButton.getWidth() / 2);
            locationVec.y = location[1] + this.checkoutButton.getHeight() / 2;
        } else {
            locationVec.x = -100;
            locationVec.y = -100;
        }
    }


    /**
     * Styling and the mode flags change only while the fragment is added and resumed, on the UI
     * thread. Otherwise the call does nothing, including the flag updates.
     */
    private void setMode(final ToolMode mode) {


        //check if fragment is attached to an activity
        if (this.isAdded()) {
            //check if fragment is visible
            if (this.isResumed()) {
                //check this activity is valid
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditViewFragment.this.foregroundMode = mode == ToolMode.FG;
                            EditViewFragment.this.backgroundMode = mode == ToolMode.BG;
                            String langCode = Locale.getDefault().getLanguage();

                            EditViewFragment.this.foregroundButton.setBackgroundColor(getResources().getColor(mode == ToolMode.FG
                                    ? R.color.primary_motive : R.color.edit_view_button_color));
                            EditViewFragment.this.backgroundButton.setBackgroundColor(getResources().getColor(mode == ToolMode.BG
                                    ? R.color.primary_motive : R.color.edit_view_button_color));
                            EditViewFragment.this.moveButton.setBackgroundColor(getResources().getColor(mode == ToolMode.PAN
                                    ? R.color.primary_motive : R.color.edit_view_button_color));

                            ((TextViewWithFont) EditViewFragment.this.foregroundButton.getChildAt(1)).setTextColor(mode == ToolMode.FG ? Color.WHITE : Color.BLACK);
                            ((TextViewWithFont) EditViewFragment.this.backgroundButton.getChildAt(1)).setTextColor(mode == ToolMode.BG ? Color.WHITE : Color.BLACK);
                            ((TextViewWithFont) EditViewFragment.this.moveButton.getChildAt(1)).setTextColor(mode == ToolMode.PAN ? Color.WHITE : Color.BLACK);

                            ((TextViewWithFont) EditViewFragment.this.foregroundButton.getChildAt(1)).setBold(mode == ToolMode.FG);
                            ((TextViewWithFont) EditViewFragment.this.backgroundButton.getChildAt(1)).setBold(mode == ToolMode.BG);
                            ((TextViewWithFont) EditViewFragment.this.moveButton.getChildAt(1)).setBold(mode == ToolMode.PAN && langCode.compareTo("ru") != 0 && langCode.compareTo("es") != 0);

                            ((ImageView) EditViewFragment.this.moveButton.getChildAt(0)).setImageResource(mode == ToolMode.PAN ? R.drawable.pan_icn_w : R.drawable.pan_icn);
                        }
                    });
                }
            }
        }
    }

    /**
     * One pass slides the arrow from -70 px to 0 over 1 s with a bounce, fades it out over 300 ms,
     * waits 1 s, restores alpha in 3 ms, and calls itself again. The loop runs until the flag is
     * cleared or whiteArrow is null.
     */
    protected void showArrowAnimation() {
        if (whiteArrow != null && arrowAnimationEnabled) {
            whiteArrow.setVisibility(View.VISIBLE);
            whiteArrow.setTranslationX(-70);
            // The animator is shared across passes, so the start delay is reset to 0 here to undo
            // the 1000 ms delay from the last step.
            whiteArrow.animate().setDuration(1000).translationX(0).setStartDelay(0).setInterpolator(new BounceInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    whiteArrow.animate().alpha(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            whiteArrow.animate().alpha(1).setDuration(3).setStartDelay(1000).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    showArrowAnimation();
                                }
                            }).start();
                        }
                    }).start();
                }
            }).start();
        }
    }

    /**
     * Hides the arrow and stops the loop at its next pass. Any step already running finishes on
     * the hidden view.
     */
    final void disableArrowAnimation() {
        arrowAnimationEnabled = false;
        whiteArrow.setVisibility(View.GONE);
    }
}
