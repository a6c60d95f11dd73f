/*
 * Accepts only files whose name ends with IMG.pcp; the image store uses it when listing its photo
 * directory.
 */
package com.mirenia.android;

import java.io.File;
import java.io.FileFilter;

final class ImageFileFilter implements FileFilter {
    ImageFileFilter() {
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.getName().endsWith("IMG.pcp");
    }
}
