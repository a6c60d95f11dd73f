/*
 * Observer that the image store notifies after an image is added to or removed from its list.
 */
package com.mirenia.android;

import com.obmelio.phidias.ImageData;

public interface ImageDataListener {
    public void onImageAdded(ImageData item);
    public void onImageRemoved(ImageData item);
}
