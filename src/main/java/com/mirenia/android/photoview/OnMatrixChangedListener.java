package com.mirenia.android.photoview;

import android.graphics.Matrix;

/**
 * Told each matrix the photo view draws its drawable with.
 */
public interface OnMatrixChangedListener {

    /**
     * matrix maps drawable pixels onto the view; it is the attacher's own instance, so listeners
     * copy it.
     */
    void onMatrixChanged(Matrix matrix);
}
