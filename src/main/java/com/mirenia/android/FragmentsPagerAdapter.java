/*
 * Supplies the pager with four fragments held by the activity, one per page in a fixed order, and
 * forwards refresh requests to the gallery fragment.
 */
package com.mirenia.android;

import android.support.v4.app.Fragment;

class FragmentsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    final FragmentsActivity activity;

    public FragmentsPagerAdapter(FragmentsActivity activity, android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int index) {
        // Indices outside 0 to 3 fall through the switch and return null; getCount keeps the pager
        // inside that range.
        Fragment fragment = null;
        switch (index) {
        case 0:
            fragment = activity.captureController;
            break;
        case 1:
            fragment = activity.galleryController;
            break;
        case 2:
            fragment = activity.editController;
            break;
        case 3:
            fragment = activity.settingsController;
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public void onPageIdle() {
    }

    public void refreshWithGallery() {
        activity.galleryController.refresh();
    }

    /**
     * Refreshes the gallery fragment, the same as refreshWithGallery.
     */
    public void refreshWithEditor() {
        activity.galleryController.refresh();
    }

    /**
     * Only the gallery fragment's preview is refreshed, not the whole gallery.
     */
    public void refreshPreview() {
        activity.galleryController.refreshPreview();
    }
}
