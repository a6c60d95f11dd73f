/*
 * Orders files by last-modified time, oldest first. Equal times compare as equal, so the stable
 * object sort keeps those files in their listed order.
 */
package com.mirenia.android;

import java.io.File;
import java.util.Comparator;

class ModifiedTimeComparator implements Comparator {
    final ImageStore store;

    ModifiedTimeComparator(ImageStore imageStore) {
        this.store = imageStore;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        if (((File) obj1).lastModified() > ((File) obj2).lastModified()) {
            return 1;
        }
        if (((File) obj1).lastModified() < ((File) obj2).lastModified()) {
            return -1;
        }
        return 0;
    }
}
