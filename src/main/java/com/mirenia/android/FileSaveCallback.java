/*
 * Receives the outcome of writing an image file: a success flag and the destination file.
 */
package com.mirenia.android;

import java.io.File;

interface FileSaveCallback {
    void onFileSaved(boolean success, File file);
}
