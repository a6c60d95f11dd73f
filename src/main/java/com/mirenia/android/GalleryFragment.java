package com.mirenia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirenia.android.tutorial.OnScreenTutorialCheckout;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.RateHelper;
import com.obmelio.phidias.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Checkout page: the stored pictures in a grid, newest first. Pictures of the hour before the page
 * was opened start selected unless the user deselected them; the export writes the selected ones
 * to the edited folder and takes them out of the store.
 */
public class GalleryFragment extends Fragment implements Refreshable {
    ImageStore imageStore;
    final HashSet selected = new HashSet();
    final HashSet deselected = new HashSet();
    Date referenceDate = new Date();
    GridView gridView;
    private GalleryAdapter adapter;
    private TextView selectionCount;
    private Button exportButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gallery_grid);
        selectionCount = (TextView) rootView.findViewById(R.id.gallery_selection_count);
        exportButton = (Button) rootView.findViewById(R.id.gallery_export_button);
        adapter = new GalleryAdapter(this, inflater);
        gridView.setAdapter(adapter);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSelected();
            }
        });
        refresh();
        return rootView;
    }

    public FragmentsActivity getHostActivity() {
        return (FragmentsActivity) getActivity();
    }

    /**
     * Takes now as the reference date, selects the pictures of the hour before it that were not
     * deselected, forgets pictures no longer stored and redraws the grid. The first time the page
     * shows, the checkout tutorial opens.
     */
    public void refresh() {
        if (gridView == null || imageStore == null) {
            return;
        }
        referenceDate = new Date();
        ArrayList images = imageStore.getImages();
        selected.retainAll(images);
        deselected.retainAll(images);
        for (Object image : images) {
            ImageData item = (ImageData) image;
            if (referenceDate.getTime() - item.getModifiedDate().getTime() < 3600000
                    && !deselected.contains(item)) {
                selected.add(item);
            }
        }
        adapter.notifyDataSetChanged();
        onSelectionChanged();

        AppSettings settings = AppSettings.getInstance(getActivity());
        if (getHostActivity().getViewPager().getCurrentItem() == 1 && !settings.isCheckoutTutorialShown()) {
            settings.setCheckoutTutorialShown(true);
            startActivity(new Intent(getActivity(), OnScreenTutorialCheckout.class));
        }
    }

    /**
     * Redraws the cells, e.g. after a thumbnail changed.
     */
    public void refreshPreview() {
        if (gridView != null) {
            gridView.invalidateViews();
        }
    }

    /**
     * Shows the selection count; the export needs at least one selected picture.
     */
    public void onSelectionChanged() {
        if (selectionCount != null) {
            selectionCount.setText(getString(R.string.checkout_selected_count, selected.size(),
                    imageStore.getImages().size()));
            exportButton.setEnabled(!selected.isEmpty());
        }
    }

    /**
     * Shows the picture in the editor through its thumbnail there, as a tap on it would, and turns
     * to the editor page.
     */
    static void openImage(GalleryFragment fragment, ImageData data) {
        FragmentsActivity activity = fragment.getHostActivity();
        if (activity == null) {
            return;
        }
        EditViewFragment editor = activity.getEditController();
        ArrayList images = fragment.imageStore.getImages();
        // The editor's strip holds the newest picture leftmost, at index 0.
        if (editor.thumbnailsScrollBar != null) {
            View thumbnail = editor.thumbnailsScrollBar.getThumbnailAt(images.size() - 1 - images.indexOf(data));
            if (thumbnail != null) {
                thumbnail.callOnClick();
            }
        }
        activity.getViewPager().setCurrentItem(2);
    }

    /**
     * Writes the selected pictures off the UI thread, input locked meanwhile; the saved ones then
     * leave the store and count as saved pictures, the user is told the result and the rate
     * prompt is asked for.
     */
    final void exportSelected() {
        final FragmentsActivity activity = getHostActivity();
        final ArrayList pictures = new ArrayList(selected);
        final ArrayList saved = new ArrayList();
        if (pictures.isEmpty()) {
            return;
        }
        activity.lockInput();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object picture : pictures) {
                    final ImageData item = (ImageData) picture;
                    imageStore.finishEdit(item, new FileSaveCallback() {
                        @Override
                        public void onFileSaved(boolean success, File file) {
                            if (success) {
                                saved.add(item);
                            }
                        }
                    });
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.unlockInput();
                        onExportFinished(activity, pictures.size(), saved);
                    }
                });
            }
        }).start();
    }

    private void onExportFinished(FragmentsActivity activity, int count, ArrayList saved) {
        for (Object item : saved) {
            imageStore.deleteImage((ImageData) item);
            selected.remove(item);
        }
        AppSettings settings = AppSettings.getInstance(activity);
        settings.setSavedPictureCount(settings.getSavedPictureCount() + saved.size());
        refresh();

        String message;
        if (saved.size() == count) {
            message = activity.getString(R.string.checkout_export_saved, count,
                    new File(AccountHelper.getExternalStorageDir(), "edited").getPath());
        } else {
            message = activity.getString(R.string.checkout_export_failed, count - saved.size(), count);
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        if (!saved.isEmpty()) {
            RateHelper.shouldShowRateDialog(activity);
        }
    }
}
