/*
 * Runs image processing for one frame off the UI thread and reports the outcome to a
 * ProcessingListener. doInBackground takes the first byte array passed to execute and hands it,
 * together with the mode, activity, fast flag, lookup filter and listener from the constructor, to
 * AccountHelper.processImage. onPostExecute then either reports failure for a null result, or
 * signals start and calls finalizeEdit on the result on a separate thread.
 */
package com.mirenia.android.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.mirenia.android.shader.LookupFilter;
import com.obmelio.phidias.ImageData;

public class ImageAnalysisTask extends AsyncTask {

    private final int mode;
    private final ProcessingListener listener;
    private final Activity activity;
    private final boolean fastMode;
    private final LookupFilter filter;

    @Override
    protected Object doInBackground(Object[] params) {
        return analyzeFrame(((byte[][]) params)[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ImageData) result);
    }

    public ImageAnalysisTask(int mode, ProcessingListener listener, Activity activity,
                             boolean fastMode, LookupFilter filter) {
        super();
        this.mode = mode;
        this.listener = listener;
        this.activity = activity;
        this.fastMode = fastMode;
        this.filter = filter;
    }

    protected ImageData analyzeFrame(byte[]... data) {
        return AccountHelper.processImage(data[0], mode, activity, fastMode, filter, listener);
    }

    protected void handleResult(final ImageData result) {
        // A null listener suppresses every callback, so with no listener a null result produces no
        // notification at all.
        if (result == null || listener == null) {
            if (listener != null) {
                listener.onProcessingFailed();
            }
        } else {
            listener.onProcessingStarted();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    result.finalizeEdit();
                }
            }).start();
        }
    }
}
