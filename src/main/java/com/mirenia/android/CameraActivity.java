package com.mirenia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.mirenia.android.render.RenderThread;
import com.mirenia.android.shader.LookupFilter;
import com.mirenia.android.shader.ShadowMaskFilter;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.ImageAnalysisTask;
import com.mirenia.android.utils.Logger;
import com.mirenia.android.utils.ProcessingListener;
import com.obmelio.phidias.FrameCallback;
import com.obmelio.phidias.PhiCamera;
import com.obmelio.phidias.ResultCallback;
import com.obmelio.phidias.ResultHolder;
import com.obmelio.phidias.UnsupportedDeviceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera preview: a SurfaceView whose surface the RenderThread draws the camera into. It opens
 * the PhiCamera, runs its preview, takes pictures and hands them to the processing. CameraFragment
 * creates one on each resume and releases it on pause.
 */
@SuppressLint("ViewConstructor")
public class CameraActivity extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraActivity";
    /**
     * Delay of a capture started by a long press on the shutter.
     */
    private static final int CAPTURE_DELAY = 3000;
    /**
     * Largest preview width picked; every preview frame also goes through the analysis.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    /**
     * Masks are fed at the analysis grid, every 4th pixel of every 4th preview row.
     */
    private static final int MASK_STEP = 4;

    /**
     * The live camera view, released by cleanUp when the app crashes.
     */
    private static CameraActivity instance;

    PhiCamera cameraDevice;
    final Activity activity;
    final AppSettings settings;
    final Map analyticsParams = new HashMap();
    final CameraFragment cameraUi;
    final AtomicInteger shutterCount = new AtomicInteger();
    /**
     * Set when the app plays its own shutter sound instead of the camera's.
     */
    boolean hasPostShutterAction;
    /**
     * The device orientation, 0, 90, 180 or 270, as OrientationWatcher last saw it.
     */
    int orientation;
    /**
     * 2 while a capture runs: OrientationWatcher then only stores the orientation as pending.
     */
    int lockMode;
    int pendingOrientation = -1;

    private final OrientationWatcher orientationWatcher;
    private final FocusHandler focusHandler = new FocusHandler();
    private int captureOrientation;
    private int sensorOrientation = 90;
    private RenderThread renderThread;
    private SurfaceTexture previewTexture;
    private boolean previewing;
    private boolean capturing;
    private LookupFilter selectedFilter;
    private int aspectRatio;
    private int panelSize;
    private CameraAvailabilityListener availabilityListener;
    private CameraControlsView controller;
    private CaptureDelayTimer captureDelayTimer;

    private CameraActivity(CameraFragment fragment, int cameraId) {
        super(fragment.getActivity());
        cameraUi = fragment;
        activity = fragment.getActivity();
        settings = AppSettings.getInstance(activity);
        analyticsParams.put("&t", "event");
        analyticsParams.put("&ec", "camera");
        getHolder().addCallback(this);
        orientationWatcher = new OrientationWatcher(this, activity);
        openCamera(cameraId);
    }

    /**
     * Opens the camera with the given id. When it cannot be opened, cameraDevice stays null.
     */
    public static CameraActivity newInstance(CameraFragment fragment, int cameraId) {
        instance = new CameraActivity(fragment, cameraId);
        return instance;
    }

    /**
     * Releases the camera of the live view. Called from the crash handler on any thread.
     */
    public static void cleanUp() {
        CameraActivity view = instance;
        if (view != null && view.cameraDevice != null) {
            try {
                view.cameraDevice.release();
            } catch (RuntimeException e) {
                Logger.warn(TAG, "camera not released: " + e.getMessage());
            }
            view.cameraDevice = null;
        }
    }

    /**
     * The device orientation the current pictures are turned to; 0 without a camera view.
     */
    public static int getDeviceOrientation() {
        CameraActivity view = instance;
        return view != null ? view.captureOrientation : 0;
    }

    /**
     * Rounds a sensor angle to 0, 90, 180 or 270. The current orientation is kept until the angle
     * is 50 degrees away from it, so the result does not flicker at 45 degrees.
     */
    static int computeRotation(CameraActivity camera, int orientation) {
        int distance = Math.abs(orientation - camera.orientation);
        distance = Math.min(distance, 360 - distance);
        if (distance < 50) {
            return camera.orientation;
        }
        return ((orientation + 45) / 90 * 90) % 360;
    }

    private void openCamera(int cameraId) {
        try {
            cameraDevice = new PhiCamera(activity, cameraId);
        } catch (UnsupportedDeviceException e) {
            // The dialog reports it, so CameraControlsView.setCamera's onCameraError stays quiet.
            CameraFragment.noCameraAccessReported = true;
            showErrorDialog(R.string.camera_error_unsupported_device, new CloseDialogListener(this));
            return;
        } catch (RuntimeException e) {
            // CameraControlsView.setCamera reports the missing camera to the fragment.
            Logger.warn(TAG, "camera " + cameraId + " not opened: " + e.getMessage());
            return;
        }
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            sensorOrientation = info.orientation;
        }

        Camera.Parameters params = cameraUi.configureCamera(cameraDevice);
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        if (pictureSizes != null && !pictureSizes.isEmpty()) {
            Camera.Size size = pickSize(pictureSizes, Integer.MAX_VALUE);
            params.setPictureSize(size.width, size.height);
        }
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        if (previewSizes != null && !previewSizes.isEmpty()) {
            Camera.Size size = pickSize(previewSizes, MAX_PREVIEW_WIDTH);
            params.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // The JPEG is turned by the sensor's mounting; processImage adds the device orientation.
        params.setRotation(sensorOrientation);
        if (params.isZoomSupported() && params.getZoomRatios() != null) {
            List<Integer> ratios = params.getZoomRatios();
            float[] zoomRatios = new float[ratios.size()];
            for (int i = 0; i < zoomRatios.length; i++) {
                // The camera gives ratios in hundredths, 100 being no zoom.
                zoomRatios[i] = ratios.get(i) / 100f;
            }
            cameraUi.setZoomRatios(zoomRatios);
        }
        applyParameters(params, false);

        hasPostShutterAction = cameraUi.hasShutterSound() && cameraDevice.getCamera().enableShutterSound(false);
        cameraDevice.addResultCallback(resultForwarder);
        cameraDevice.addFrameCallback(maskFeeder);
        orientationWatcher.enable();
    }

    /**
     * The largest 4:3 size at most maxWidth wide, else the largest of any ratio, else the smallest.
     */
    private Camera.Size pickSize(List<Camera.Size> sizes, int maxWidth) {
        ArrayList<Camera.Size> sorted = new ArrayList<Camera.Size>(sizes);
        Collections.sort(sorted, new SizeAreaComparator(this));
        Camera.Size fallback = null;
        for (Camera.Size size : sorted) {
            if (size.width > maxWidth) {
                continue;
            }
            if (size.width * 3 == size.height * 4) {
                return size;
            }
            if (fallback == null) {
                fallback = size;
            }
        }
        return fallback != null ? fallback : sorted.get(sorted.size() - 1);
    }

    public Camera.Parameters getParameters() {
        return cameraDevice != null ? cameraDevice.getParameters() : null;
    }

    /**
     * Sets the parameters on the camera. When the camera refuses them, a quiet call only logs it;
     * otherwise the user is told that the camera cannot be used.
     */
    public void applyParameters(Camera.Parameters params, boolean quiet) {
        if (cameraDevice == null) {
            return;
        }
        try {
            cameraDevice.setParameters(params);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "parameters refused: " + e.getMessage());
            if (!quiet) {
                showErrorDialog(R.string.camera_error_preview, new CloseDialogListener(this));
            }
        }
    }

    /**
     * The first filter, background removal, is selected, as the switch starts on. The controls
     * get the filters' icons.
     */
    public void setRenderThread(RenderThread renderThread) {
        this.renderThread = renderThread;
        ArrayList<LookupFilter> filters = renderThread.getFilters();
        selectedFilter = filters.isEmpty() ? null : filters.get(0);
        if (controller != null)
            controller.setFilters(filters);
        renderThread.setScaleMode(aspectRatio);
        if (panelSize > 0) {
            renderThread.setCropOffset(panelSize);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread == null) {
            return;
        }
        renderThread.getHandler().sendSurfaceCreated(holder, true);
        // Waits until the render thread has built the texture.
        previewTexture = renderThread.getCameraTexture();
        if (selectedFilter != null) {
            setFilter(selectedFilter);
        }
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderThread != null) {
            renderThread.getHandler().sendSurfaceChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        if (renderThread != null && previewTexture != null) {
            renderThread.getHandler().sendSurfaceDestroyed();
        }
        previewTexture = null;
    }

    private void startPreview() {
        if (cameraDevice == null || previewTexture == null || previewing) {
            return;
        }
        try {
            cameraDevice.startPreview(previewTexture);
            previewing = true;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "preview not started: " + e.getMessage());
            showErrorDialog(R.string.camera_error_preview, new CloseDialogListener(this));
        }
    }

    public void resume() {
        orientationWatcher.enable();
        startPreview();
    }

    public void pause() {
        orientationWatcher.disable();
        stopPreview();
    }

    /**
     * Also cancels a delayed capture that has not fired yet.
     */
    public void stopPreview() {
        if (captureDelayTimer != null) {
            captureDelayTimer.cancel();
            captureDelayTimer = null;
            finishCapture();
        }
        if (cameraDevice != null && previewing) {
            cameraDevice.stopPreview();
        }
        previewing = false;
    }

    public void stopCamera() {
        orientationWatcher.disable();
        if (cameraDevice != null) {
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    public void release() {
        getHolder().removeCallback(this);
        controller = null;
        availabilityListener = null;
        renderThread = null;
        if (instance == this) {
            instance = null;
        }
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (renderThread != null) {
            renderThread.setScaleMode(aspectRatio);
        }
    }

    /**
     * The height of the panel under the preview, which the renderer leaves out of the 4:3 and
     * square previews.
     */
    public void setPanelSize(int panelSize) {
        this.panelSize = panelSize;
        if (renderThread != null) {
            renderThread.setCropOffset(panelSize);
        }
    }

    public LookupFilter getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * Selects the preview filter; the render thread switches to it once its surface exists.
     */
    public void setFilter(final LookupFilter filter) {
        selectedFilter = filter;
        final RenderThread thread = renderThread;
        if (thread != null && previewTexture != null) {
            thread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    thread.setFilter(filter);
                }
            });
        }
    }

    /**
     * The render thread's filters: 0 is background removal, 1 the plain preview.
     */
    public ArrayList<LookupFilter> getAvailableFilters() {
        return renderThread != null ? renderThread.getFilters() : new ArrayList<LookupFilter>();
    }

    public boolean isFilterEnabled() {
        return selectedFilter instanceof ShadowMaskFilter;
    }

    public FocusHandler getFocusHandler() {
        return focusHandler;
    }

    public void setCameraAvailabilityListener(CameraAvailabilityListener listener) {
        availabilityListener = listener;
    }

    /**
     * The controller gets PhiCamera's results (hints) until it is detached.
     */
    public void attachController(CameraControlsView controller) {
        this.controller = controller;
    }

    public void detachController(CameraControlsView controller) {
        if (this.controller == controller) {
            this.controller = null;
        }
    }

    /**
     * Zoom level -2 to 2, from no zoom to the camera's largest.
     */
    public void setZoomLevel(int level) {
        Camera.Parameters params = getParameters();
        if (params == null || !params.isZoomSupported()) {
            return;
        }
        params.setZoom((level + 2) * params.getMaxZoom() / 4);
        cameraUi.applyZoom(params);
        applyParameters(params, false);
    }

    /**
     * Takes a picture now, or after CAPTURE_DELAY when delayed. Ignored while a capture runs or
     * while the preview does not.
     */
    public void triggerShutter(boolean delayed) {
        if (cameraDevice == null || !previewing || capturing || captureDelayTimer != null) {
            return;
        }
        Camera.Parameters params = getParameters();
        if (delayed) {
            if (availabilityListener != null) {
                availabilityListener.disableControls();
            }
            if (controller != null) {
                controller.setShutterBusy(true);
            }
            captureDelayTimer = new CaptureDelayTimer(this, CAPTURE_DELAY, 1000, params);
            captureDelayTimer.start();
        } else {
            takePicture(params, false);
        }
    }

    public void finishCaptureDelay() {
        captureDelayTimer = null;
    }

    /**
     * Takes the picture with the given parameters; delayed only labels the analytics hit.
     */
    public void takePicture(Camera.Parameters params, boolean delayed) {
        if (cameraDevice == null || capturing) {
            return;
        }
        capturing = true;
        lockMode = 2;
        if (availabilityListener != null) {
            availabilityListener.disableControls();
        }
        if (controller != null) {
            controller.setShutterBusy(true);
        }
        analyticsParams.put("&ea", delayed ? "delayed picture taken" : "picture taken");
        // The preview stops with the capture and is started again in the picture callback.
        previewing = false;
        try {
            cameraDevice.setParameters(params);
            cameraDevice.takePicture(new CaptureShutterCallback(this), pictureCallback);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "picture not taken: " + e.getMessage());
            finishCapture();
            showErrorDialog(R.string.camera_error_capture, new CloseDialogListener(this));
        }
    }

    /**
     * Plays the app's shutter sound in place of the camera's.
     */
    public void runPostShutterAction() {
        cameraUi.playShutterSound();
    }

    /**
     * Takes the orientation over for the pictures taken from now on. OrientationWatcher holds it
     * back while a capture runs, so the picture in flight keeps its orientation.
     */
    public void rotateUi() {
        captureOrientation = orientation;
    }

    private void finishCapture() {
        capturing = false;
        lockMode = 0;
        if (pendingOrientation != -1) {
            pendingOrientation = -1;
            rotateUi();
        }
        if (controller != null) {
            controller.setShutterBusy(false);
        }
        if (availabilityListener != null) {
            availabilityListener.enableControls();
        }
    }

    private void showErrorDialog(int messageResId, DialogInterface.OnClickListener closeListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.camera_error_title)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.camera_error_close, closeListener)
                .show();
    }

    /**
     * Writes the JPEG as it came to the capture intent's file and returns it to the caller.
     */
    private void writeOutput(byte[] jpeg, File outputFile) {
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "picture not written to " + outputFile + ": " + e.getMessage());
            processingListener.onProcessingFailed();
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            startPreview();
            new Thread(new AspectRatioAnalyticsTask(CameraActivity.this)).start();
            File outputFile = CameraFragment.getOutputFile();
            if (outputFile != null) {
                writeOutput(data, outputFile);
                return;
            }
            // Low-memory devices decode the picture at half size.
            boolean fastMode = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
            new ImageAnalysisTask(settings.getAspectRatio(), processingListener, activity, fastMode,
                    selectedFilter).execute(new byte[][]{data});
        }
    };

    private final ProcessingListener processingListener = new ProcessingListener() {
        @Override
        public void onBitmap(Bitmap bitmap) {
            cameraUi.showCapturedImage(bitmap);
        }

        @Override
        public void onProcessingStarted() {
            cameraUi.animateCapturedImage();
            finishCapture();
        }

        @Override
        public void onProcessingFailed() {
            cameraUi.hideProgress();
            Toast.makeText(activity, R.string.camera_processing_failed, Toast.LENGTH_LONG).show();
            finishCapture();
        }
    };

    /**
     * Hands PhiCamera's results to the attached controller; they arrive on an analysis thread.
     */
    private final ResultCallback resultForwarder = new ResultCallback() {
        @Override
        public void onResult(ResultHolder holder) {
            CameraControlsView target = controller;
            if (target != null) {
                target.onResult(holder);
            }
        }
    };

    /**
     * Turns the object box PhiCamera reports into the background-removal mask, one byte per
     * analysis grid cell: 255 inside the box, 0 around it and everywhere when no object is found.
     * PhiCamera hands out no preview frames, so the mask's own rows give the row width fed.
     */
    private final FrameCallback maskFeeder = new FrameCallback() {
        @Override
        public void onFrameData(List points, float[] size) {
            RenderThread thread = renderThread;
            int width = PhiCamera.getPreviewWidth() / MASK_STEP;
            int height = PhiCamera.getPreviewHeight() / MASK_STEP;
            if (thread == null || width == 0 || height == 0) {
                return;
            }
            byte[] mask = new byte[width * height];
            if (!points.isEmpty()) {
                float left = 1, top = 1, right = 0, bottom = 0;
                for (Object corner : points) {
                    PointF point = (PointF) corner;
                    left = Math.min(left, point.x);
                    right = Math.max(right, point.x);
                    top = Math.min(top, point.y);
                    bottom = Math.max(bottom, point.y);
                }
                int x0 = Math.max(0, (int) (left * width));
                int x1 = Math.min(width, (int) Math.ceil(right * width));
                int y0 = Math.max(0, (int) (top * height));
                int y1 = Math.min(height, (int) Math.ceil(bottom * height));
                for (int y = y0; y < y1 && x0 < x1; y++) {
                    Arrays.fill(mask, y * width + x0, y * width + x1, (byte) 255);
                }
            }
            thread.feedBytesWithStride(mask, width);
            thread.feedMaskBytes(mask);
        }
    };

    /**
     * Focuses and meters on a tapped spot of the markers view, which covers the preview.
     */
    public class FocusHandler {
        private static final int AREA_HALF_SIZE = 100;

        public void focusAt(MotionEvent event) {
            Camera.Parameters params = getParameters();
            if (params == null || controller == null) {
                return;
            }
            View markers = controller.getMarkersView();
            if (markers.getWidth() == 0 || markers.getHeight() == 0) {
                return;
            }
            float x = event.getX() / markers.getWidth();
            float y = event.getY() / markers.getHeight();
            // Back to the camera frame, which the screen shows turned by the sensor mounting
            // (see MarkersView).
            boolean rotated = AccountHelper.isRotated();
            float frameX = rotated ? 1 - y : y;
            float frameY = rotated ? x : 1 - x;
            int centerX = Math.round(frameX * 2000 - 1000);
            int centerY = Math.round(frameY * 2000 - 1000);
            Rect area = new Rect(clamp(centerX - AREA_HALF_SIZE), clamp(centerY - AREA_HALF_SIZE),
                    clamp(centerX + AREA_HALF_SIZE), clamp(centerY + AREA_HALF_SIZE));
            List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            applyParameters(params, true);
        }

        private int clamp(int value) {
            return Math.max(-1000, Math.min(1000, value));
        }
    }
}
