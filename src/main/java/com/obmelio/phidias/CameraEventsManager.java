/*
 * Receives camera preview frames, fans each one out to native image analysis and to marker
 * tracking on a three-thread pool, and pushes their results back into the owning PhiCamera.
 * onPreviewFrame, holding frameLock, hands the frame to native code for whichever task has
 * finished, forwards it to a one-shot or persistent preview callback, and can re-queue the
 * callback buffer. Frames used for analysis may also be kept in a 30-slot ring buffer that
 * getFrameHistory returns oldest first once it is full. updatePreviewSize tells native code the
 * frame size and runs on the first frame.
 */
package com.obmelio.phidias;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

class CameraEventsManager implements Camera.PreviewCallback {
    PhiCamera camera;

    private final Object frameLock = new Object();
    /**
     * previewCallback receives a single frame and is then cleared; nextCallback receives every
     * frame while no one-shot callback is pending.
     */
    private Camera.PreviewCallback previewCallback, nextCallback;
    private byte[] callbackBuffer;
    private boolean recycleBuffers;

    private boolean paused;
    /**
     * Cleared at the start of each frame so the first processFrame call for that frame sees first
     * as true.
     */
    private AtomicBoolean frameReady = new AtomicBoolean(false);

    private Future analysisFuture, markersFuture;

    double[] analysisResult = new double[]{-2, -2, -2, -2};
    float[][] contours = new float[10][];
    Rect[] rects = new Rect[5];
    double[] markerResult = new double[4];
    double[] markerPoints = new double[18];
    float[] markerPointsF = new float[18];
    int[] markerIndices = new int[1000];
    private final Object markersLock = new Object();
    int[] countOut = new int[1];

    /**
     * Three threads let an analysis run and a marker update run concurrently, with one spare.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    // Ring buffer of the last 30 preview frames
    private byte[][] frameHistory;
    private final Object historyLock = new Object();
    private int historyIndex = 0;

    private int previewWidth = 0;
    private int previewHeight = 0;
    private int previewFormat = 0;

    private float scale = 1.0f;

    private boolean useNexusPath;

    {
        useNexusPath = isNexus4();
    }

    public CameraEventsManager(PhiCamera camera) {
        this.camera = camera;

        // The rects are allocated once here and reused by analyzeImage on every frame.
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // callbackBuffer stays null until the first size update, so the first frame reads the
        // camera parameters.
        if (callbackBuffer == null) {
            updatePreviewSize(camera.getParameters());
        }

        synchronized (frameLock) {
            frameReady.set(false);

            if (!paused) {
                // A frame is handed to analysis only when the previous analysis is finished;
                // otherwise this task skips the frame.
                if (analysisFuture == null || analysisFuture.isDone() || analysisFuture.isCancelled()) {
                    // Analysis frames are the only ones recorded into the history.
                    processFrame(data, true);
                    analysisFuture = executor.submit(analysisTask);
                }

                if (markersFuture == null || markersFuture.isDone()) {
                    processFrame(data, false);
                    markersFuture = executor.submit(markersTask);
                }
            }

            // A pending one-shot callback takes precedence, so nextCallback misses the frame it is
            // delivered on.
            if (previewCallback != null) {
                previewCallback.onPreviewFrame(data, camera);
                previewCallback = null;
            } else if (nextCallback != null) {
                nextCallback.onPreviewFrame(data, camera);
            }
        }

        // Re-queues the same single buffer allocated in updatePreviewSize for the next frame.
        if (recycleBuffers) {
            camera.addCallbackBuffer(callbackBuffer);
        }
    }

    private Runnable analysisTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("CameraEventsManager", "main");
            PhiCamera.analyzeImage(camera.getAnalysisHandle(), analysisResult, contours, rects, countOut);
            camera.setAnalysisValues(analysisResult[0], analysisResult[1], analysisResult[2]);
            camera.setDetectedRects(rects);
            camera.setContours(contours, (int) analysisResult[3]);
            camera.setDetectionCount(countOut[0]);
            Logger.debug("CameraEventsManager", "main out");
        }
    };


    private Runnable markersTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("CameraEventsManager", "markers");
            int count = PhiCamera.updateMarkers(markerIndices, markerResult, markerPoints);
            // A position outside [-1, 1] on either axis is ignored, leaving the previous marker
            // position in place.
            if (markerResult[0] >= -1 && markerResult[0] <= 1 && markerResult[1] >= -1 && markerResult[1] <= 1) {
                camera.setMarkerPosition(markerResult[0], markerResult[1]);
            }
            camera.setMarkerSize((int) markerResult[2], (int) markerResult[3]);
            // Copies all 18 coordinates to floats because setMarkers takes a float array.
            for (int i = 0; i < 18; i++) {
                markerPointsF[i] = (float) markerPoints[i];
            }
            camera.setMarkers(markerIndices, count, markerPointsF);
            Logger.debug("CameraEventsManager", "markers out");
        }
    };

    /**
     * With both tasks ready for one frame, the analysis call gets first true and the marker call
     * false.
     */
    private synchronized void processFrame(byte[] data, boolean history) {
        if (PhiCamera.frameHistoryEnabled && history) {
            synchronized (historyLock) {
                if (frameHistory == null) {
                    frameHistory = new byte[30][];
                }

                if (frameHistory[historyIndex] == null || frameHistory[historyIndex].length != data.length) {
                    frameHistory[historyIndex] = new byte[data.length];
                }

                System.arraycopy(data, 0, frameHistory[historyIndex], 0, frameHistory[historyIndex].length);
                // Wraps the write position, for example from 29 back to 0, so the oldest slot is
                // overwritten next.
                historyIndex = ++historyIndex % 30;
            }
        }

        boolean first = !frameReady.getAndSet(true);
        if (useNexusPath) {
            // Passes the inverse scale, for example 0.5 after setScale(2.0f).
            setImageDataN2(data, first, history, 1.0f / scale);
        } else {
            setImageDataN(data, first, history);
        }
    }

    public void updatePreviewSize(Camera.Parameters params) {
        synchronized (frameLock) {
            // Buffer and native size are rebuilt only when the width, height or format actually
            // changes.
            if (params.getPreviewSize().width != previewWidth || params.getPreviewSize().height != previewHeight || params.getPreviewFormat() != previewFormat) {
                previewWidth = params.getPreviewSize().width;
                previewHeight = params.getPreviewSize().height;
                previewFormat = params.getPreviewFormat();
                setPreviewSizeN(previewWidth, previewHeight);
                // Bytes per pixel may be fractional, e.g. NV21's 12 bits at 640x480 give
                // 1.5 * 307200 = 460800 bytes.
                callbackBuffer = new byte[(int) ((ImageFormat.getBitsPerPixel(previewFormat)/8.0) * (previewWidth * previewHeight))];
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // Returns the recorded frames concatenated, starting at the current ring position
    public byte[] getFrameHistory() {
        synchronized (historyLock) {
            // Expects history recording to have filled all 30 slots with frames the length of slot
            // 0.
            byte[] data = new byte[frameHistory[0].length * 30];

            for (int i = 0; i < 30; i++) {
                // historyIndex points at the oldest frame, and advancing it 30 times returns it to
                // where it started.
                System.arraycopy(frameHistory[historyIndex], 0, data, i * frameHistory[0].length, frameHistory[0].length);
                historyIndex = ++historyIndex % 30;
            }
            return data;
        }
    }

    native void setImageDataN(byte[] buf, boolean first, boolean history);

    native void setImageDataN2(byte[] buf, boolean first, boolean history, float scale);

    native void setPreviewSizeN(int width, int height);

    private static boolean isNexus4() {
        // Exact model-string match, so only devices reporting exactly "Nexus 4" use the
        // setImageDataN2 path.
        return "Nexus 4".equals(Build.MODEL);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRecycleBuffers(boolean recycleBuffers) {
        this.recycleBuffers = recycleBuffers;
    }
}
