/*
 * Orders camera sizes by pixel count, largest first.
 */
package com.mirenia.android;

import android.hardware.Camera;

import java.util.Comparator;

class SizeAreaComparator implements Comparator<Camera.Size> {
    final CameraActivity owner;

    SizeAreaComparator(CameraActivity cameraActivity) {

        owner = cameraActivity;
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return compareByArea(lhs, rhs);
    }

    public int compareByArea(Camera.Size lhs, Camera.Size rhs) {
        int lhsPixels = lhs.width * lhs.height;
        int rhsPixels = rhs.width * rhs.height;
        // Subtracting left from right gives descending order: 1920x1080 against 1280x720 yields
        // 921600 - 2073600, a negative result, so the larger size sorts first.
        return rhsPixels - lhsPixels;
    }
}
