package com.obmelio.phidias;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's camera. Opens android.hardware.Camera by id and joins its preview to the frame
 * analysis (CameraEventsManager, DetectionMapper), the face tracker and the gyro.
 * <p>
 * Results and markers are delivered on the analysis threads; callers post to their UI themselves.
 * ResultCallbacks get every row DetectionMapper maps from an analysis, among them the hints 22
 * (object touches the frame edge), 23 (busy background), 24 (no object found) and 25 (none of
 * those). FrameCallbacks get onFrameData(points, size): points is a List of PointF, the corners
 * of the object's box (top-left, top-right, bottom-right, bottom-left) from 0 to 1 across the
 * preview's width and height, empty when no object is found; size is {width, height} of the
 * box in preview pixels.
 */
public class PhiCamera {
    /**
     * The analysis reads every 4th pixel of every 4th preview row.
     */
    static final int ANALYSIS_STEP = 4;

    private static boolean libraryLoaded;
    static boolean frameHistoryEnabled = false;
    private static int previewWidth;
    private static int previewHeight;

    static {
        try {
            System.loadLibrary("phidias");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error("PhiCamera", "native library not loaded: " + e.getMessage());
        }
    }

    private final Camera camera;
    private final CameraConfig config;
    private final CameraEventsManager eventsManager;
    private final long analysisHandle;
    private final List resultCallbacks = new CopyOnWriteArrayList();
    private final List frameCallbacks = new CopyOnWriteArrayList();
    private boolean faceDetection;

    // Latest analysis values and marker size.
    private double brightness;
    private double contrast;
    private double objectShare;
    private Rect objectRect = new Rect();
    private int detectionCount;
    private double markerX;
    private double markerY;
    private int markerWidth;
    private int markerHeight;

    /**
     * Throws UnsupportedDeviceException(UNSUPPORTED_ARCHITECTURE) when the native library did not
     * load; a failing Camera.open throws its RuntimeException.
     */
    public PhiCamera(Context context, int cameraId) throws UnsupportedDeviceException {
        if (!libraryLoaded)
            throw new UnsupportedDeviceException(CameraError.UNSUPPORTED_ARCHITECTURE);
        PropertiesManager.getInstance().load(context);
        camera = Camera.open(cameraId);
        config = new CameraConfig(this);
        eventsManager = new CameraEventsManager(this);
        analysisHandle = openStoreN();
        // Front cameras are mirrored.
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            config.setMirrored(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        GyroManager.getInstance().initSensors(context);
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    public void setParameters(Camera.Parameters params) {
        camera.setParameters(params);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }

    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
        config.getParams().setRotation(degrees);
    }

    /**
     * Starts the preview into texture with the analysis as preview callback, face detection where
     * the camera has it, and gyro tracking.
     */
    public void startPreview(SurfaceTexture texture) {
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Logger.error("PhiCamera", "preview texture not set: " + e.getMessage());
        }
        Camera.Parameters params = camera.getParameters();
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;
        PreviewParams previewParams = config.getParams();
        previewParams.setPreviewWidth(previewWidth);
        previewParams.setPreviewHeight(previewHeight);
        previewParams.preview = true;
        // Analysis rows come in grid coordinates, e.g. 160x120 for a 640x480 preview.
        DetectionMapper.setScale(previewWidth, previewHeight, previewWidth / ANALYSIS_STEP, previewHeight / ANALYSIS_STEP);
        FaceTracker.getInstance().setMirrored(config.isMirrored());

        eventsManager.updatePreviewSize(params);
        eventsManager.setScale(ANALYSIS_STEP);
        eventsManager.setRecycleBuffers(true);
        eventsManager.setPaused(false);
        camera.addCallbackBuffer(new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8]);
        camera.setPreviewCallbackWithBuffer(eventsManager);
        camera.setFaceDetectionListener(FaceTracker.getInstance());
        camera.startPreview();
        faceDetection = params.getMaxNumDetectedFaces() > 0;
        if (faceDetection)
            camera.startFaceDetection();
        GyroManager.getInstance().startTracking();
    }

    public void stopPreview() {
        GyroManager.getInstance().stopTracking();
        if (faceDetection)
            camera.stopFaceDetection();
        faceDetection = false;
        eventsManager.setPaused(true);
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        config.getParams().preview = false;
    }

    /**
     * The analysis pauses until the preview is started again.
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback jpeg) {
        eventsManager.setPaused(true);
        config.getParams().preview = false;
        camera.takePicture(shutter, null, jpeg);
    }

    public void release() {
        stopPreview();
        camera.release();
    }

    public void addResultCallback(ResultCallback callback) {
        resultCallbacks.add(callback);
    }

    public void addFrameCallback(FrameCallback callback) {
        frameCallbacks.add(callback);
    }

    public static int getPreviewWidth() {
        return previewWidth;
    }

    public static int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Orientation 0 to 3 as GyroManager reports it.
     */
    static void setOrientation(int orientation) {
        FaceTracker.getInstance().setOrientation(orientation);
    }

    long getAnalysisHandle() {
        return analysisHandle;
    }

    void setAnalysisValues(double brightness, double contrast, double objectShare) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.objectShare = objectShare;
    }

    void setDetectedRects(Rect[] rects) {
        objectRect.set(rects[0]);
    }

    void setDetectionCount(int count) {
        detectionCount = count;
    }

    /**
     * Maps the first count rows and hands every ResultHolder to the ResultCallbacks.
     */
    void setContours(float[][] contours, int count) {
        ArrayList results = DetectionMapper.mapDetections(contours, count);
        for (Iterator i = results.iterator(); i.hasNext(); ) {
            ResultHolder holder = (ResultHolder) i.next();
            for (Iterator c = resultCallbacks.iterator(); c.hasNext(); )
                ((ResultCallback) c.next()).onResult(holder);
        }
    }

    void setMarkerPosition(double x, double y) {
        markerX = x;
        markerY = y;
    }

    void setMarkerSize(int width, int height) {
        markerWidth = width;
        markerHeight = height;
    }

    /**
     * points holds count x,y pairs; indices (their analysis grid samples) are not passed on.
     */
    void setMarkers(int[] indices, int count, float[] points) {
        List corners = new ArrayList();
        for (int i = 0; i < count; i++)
            corners.add(new PointF(points[2 * i], points[2 * i + 1]));
        float[] size = new float[]{markerWidth, markerHeight};
        for (Iterator c = frameCallbacks.iterator(); c.hasNext(); )
            ((FrameCallback) c.next()).onFrameData(corners, size);
    }

    static native void setShowLogN(boolean show);

    static native void analyzeImage(long handle, double[] result, float[][] contours, Rect[] rects, int[] countOut);

    static native int updateMarkers(int[] indices, double[] result, double[] points);

    private static native long openStoreN();
}
