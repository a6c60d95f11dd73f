/*
 * Runs the camera screen. onCreateView inflates the layout, sizes the overlays for a 4:3 preview
 * and loads the focus and shutter sounds. onResume builds a render thread, the controls overlay
 * and the camera view, starts rendering, then starts the filters on a background thread. onPause
 * tears all of that down unless setPaused asked it to skip one cycle. A capture goes through
 * showCapturedImage, which stores the bitmap and finds the thumbnail targets, then
 * animateCapturedImage, which flies the image into the first thumbnail or the gallery icon.
 * Touches go to the pinch and tap detectors that configureCamera creates, so onTouch depends on
 * configureCamera having run.
 */
package com.mirenia.android;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.mirenia.android.AppSettings;
import com.mirenia.android.camera.config.model.CameraConfig;
import com.mirenia.android.render.BitmapHolder;
import com.mirenia.android.render.RenderThread;
import com.mirenia.android.shader.LookupFilter;
import com.mirenia.android.shader.OnInitListener;
import com.mirenia.android.shader.ShadowMaskFilter;
import com.mirenia.android.ui.RotateDialogsLayout;
import com.mirenia.android.ui.ThumbnailsScrollBar;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.Analytics;
import com.mirenia.android.utils.Logger;
import com.obmelio.phidias.PhiCamera;

import java.io.File;

public class CameraFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onCreateView; the static getOutputFile and setOutputFile read and write through it.
     */
    public static CameraFragment instance;
    /**
     * Set by a full onResume and cleared by a full onPause, so it is non-null only while this
     * fragment holds the camera.
     */
    public static CameraFragment resumedInstance;
    /**
     * Static, so onCameraError shows its message only once per process, even across new fragment
     * instances.
     */
    public static boolean noCameraAccessReported = false;
    public AppSettings cameraSettings;
    protected CameraActivity cameraView;
    AnimationDrawable shutterAnimation;
    protected FrameLayout cameraPreviewHolder;
    protected CameraControlsView previewController;
    protected int screenWidth;
    protected int screenHeight;
    protected int previewHeight;
    ImageView takenImageView;
    View shutterView;
    FrameLayout rootView;
    ThumbnailsScrollBar thumbnailsScrollBar;
    ImageView galleryView;
    /**
     * Number of two-finger right swipes in the current 3.5 s window; onTouch resets it when the
     * window expires or the count reaches three.
     */
    private int tapCount = 0;
    private ImageStore imageStore;
    /**
     * When true, onPause and onResume each return early; see setPaused.
     */
    private boolean paused;
    /**
     * Indexed by the camera's zoom index in applyZoom.
     */
    private float[] zoomRatios;
    private RenderThread renderThread;
    private FrameLayout overlayContainer;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotateDialogsLayout rotateDialogsLayout;
    /**
     * Start time of the current swipe-counting window, in milliseconds.
     */
    private long lastTouchTime = 0;
    /**
     * X position of the second pointer when it went down, used to measure how far a swipe travels.
     */
    private int touchStartX;
    /**
     * Lets each pointer-down add at most one swipe, however long the move continues.
     */
    private boolean pointerDownPending;
    private FrameLayout notificationsContainer;

    private Uri outputUri;

    private File outputFile = null;

    String deviceId;

    /**
     * Reset before each touch event; if it is true after the scale detector has seen the event,
     * the tap detector never gets that event.
     */
    boolean gestureConsumed;
    boolean zoomChanged;
    SoundPool soundPool;
    /**
     * Stays -1 until onCreateView loads the click sound; hasShutterSound treats -1 as no sound.
     */
    int shutterSoundId = -1;
    int focusSoundId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (FrameLayout) inflater.inflate(R.layout.camera_view, container, false);
        instance = this;

        cameraSettings = AppSettings.getInstance(getActivity());
        notificationsContainer = (FrameLayout) rootView.findViewById(R.id.notifications_container);

        rotateDialogsLayout = (RotateDialogsLayout) rootView.findViewById(R.id.rotatable_dialog_container);
        cameraPreviewHolder = (FrameLayout) rootView.findViewById(R.id.frame_layout_surface_camera_preview_holder);
        shutterView = rootView.findViewById(R.id.viewShutterAnim);
        shutterAnimation = (AnimationDrawable) shutterView.getBackground();
        takenImageView = (ImageView) rootView.findViewById(R.id.image_taken_animation_view);

        Point screenSize = AccountHelper.getScreenSize(getActivity());

        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        // Integer division happens before the multiply, so the height is truncated to a multiple
        // of 4: width 1080 gives 360 * 4 = 1440, and width 1081 also gives 1440.
        previewHeight = (((screenWidth / 3) * 4));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, previewHeight);
        notificationsContainer.setLayoutParams(layoutParams);

        // Must run before createCameraView, which reads the camera id from the stored config.
        ensureDefaultSettings();

        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        focusSoundId = soundPool.load(getActivity(), R.raw.camera_focus_beep, 1);
        // The shutter click comes from the system's own sound file; if it loads, shutterSoundId
        // replaces -1.
        Uri sound = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
        shutterSoundId = soundPool.load(sound.getPath(), 1);

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC); // set the volume controls on the corresponding stream

        Logger.debug("MainActivity", "onCreate'd");

        // Sent as the analytics label when onCameraError reports that the camera could not be
        // opened.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        return rootView;
    }


    public void setZoomRatios(float[] zoomRatios) {
        this.zoomRatios = zoomRatios;
    }

    /**
     * Only an ACTION_IMAGE_CAPTURE intent produces an output file; every other branch sets it to
     * null. A request whose EXTRA_OUTPUT path is exactly "/scrapSpace" is redirected to a hidden
     * temp file under external storage, and its folders are created. Any exception inside the try,
     * such as an intent with no extras making getExtras() return null, also leaves the output file
     * null.
     */
    private void handleCaptureIntent() {
        if (getActivity().getIntent().getAction() != null) {
            if (getActivity().getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                try {
                    outputUri = (Uri) getActivity().getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);

                if(outputUri != null)
                    setOutputFile(new File(outputUri.getPath()));

                if(outputFile.getAbsolutePath().equals("/scrapSpace")) {
                    setOutputFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mms/scrapSpace/.temp.jpg"));
                    new File(getOutputFile().getParent()).mkdirs();
                }

                } catch (Exception exc) {
                    setOutputFile(null);
                }
            } else {
                setOutputFile(null);
            }
        } else {
            setOutputFile(null);
        }
    }

    /**
     * Static, but it goes through instance, so it needs onCreateView to have run first.
     */
    public static File getOutputFile() {
        return instance.outputFile;
    }

    public static void setOutputFile(File outputFile) {
        instance.outputFile = outputFile;
    }

    /**
     * Writes the default camera config only when none is stored; an existing config is never
     * overwritten.
     */
    private void ensureDefaultSettings() {
        if (cameraSettings.getCameraConfig() == null) {
            CameraConfig defaultConfig = new CameraConfig("off", 0, "auto", false);
            cameraSettings.setCameraConfig(defaultConfig);
        }
    }


    /**
     * The shutter overlay and the taken-image view get the same size and are moved down by pad.
     * The notifications container gets the same width, and its height depends on the preview's
     * shape.
     */
    public void layoutPreview(int width, int height, int pad) {
        {

            ViewGroup.LayoutParams shutterLP = shutterView.getLayoutParams();
            shutterLP.width = width;
            shutterLP.height = height;

            shutterView.setTranslationX(0);
            shutterView.setTranslationY(pad);
            shutterView.setLayoutParams(shutterLP);

            takenImageView.setTranslationX(0);
            takenImageView.setTranslationY(pad);
            takenImageView.setLayoutParams(shutterLP);

            ViewGroup.LayoutParams containerLP = notificationsContainer.getLayoutParams();
            containerLP.width = width;
            float sizeRatio = (float) width / height;
            // Frames narrower than 0.76 (width over height) get a 4:3 height. Examples: 1080x1920
            // has ratio 0.5625, so the height becomes 1440; 1080x1350 has ratio 0.8, so the full
            // 1350 is kept.
            containerLP.height = sizeRatio < 0.76 ? (int) (width * 4 / 3.) : height;

            notificationsContainer.setTranslationX(0);
            notificationsContainer.setTranslationY(pad);
            notificationsContainer.setLayoutParams(containerLP);

        }
    }

    public void startCameraView() {
        if (cameraView != null)
            cameraView.resume();
    }

    public void stopCameraView() {
        if (cameraView != null)
            cameraView.pause();
    }

    /**
     * Saves the ratio, then updates the controls and the camera view; previewController and
     * cameraView must already exist, which onResume ensures before calling this.
     */
    public void setAspectRatio(int aspectRatioIndex) {
        cameraSettings.setAspectRatio(aspectRatioIndex);
        previewController.setMode(aspectRatioIndex);
        cameraView.setAspectRatio(aspectRatioIndex);
    }

    public void setImageStore(ImageStore imageStore) {
        this.imageStore = imageStore;
        if (previewController != null)
            previewController.setThumbnails(this.imageStore);
    }

    /**
     * Returns false, without sending, when there is no render thread or its handler is not ready
     * yet.
     */
    public boolean postRenderMessage(BitmapHolder bitmapHolder) {
        if (renderThread == null || renderThread.getHandler() == null) {
            return false;
        }
        renderThread.getHandler().sendBitmap(300, bitmapHolder);
        return true;
    }

    public void animateCapturedImage() {
        // Runs on the calling thread, while the fly-in animation below is posted to the UI thread.
        hideProgress();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting translation, saved so onAnimationEnd can put the view back for the next
                // capture.
                final float leftEdgeX = takenImageView.getTranslationX();
                final float topEdgeY = takenImageView.getTranslationY();

                float scaledWidth = takenImageView.getWidth();
                float scaledHeight = takenImageView.getHeight();
                ImageView pictureView;
                // The targets are looked up by showCapturedImage, so that method must have run
                // before this one.
                if (thumbnailsScrollBar != null && thumbnailsScrollBar.isShown()) {
                    pictureView = (ImageView) thumbnailsScrollBar.getThumbnailAt(0);
                } else {
                    pictureView = galleryView;
                }

                int[] location = new int[2];

                pictureView.getLocationOnScreen(location);
                // Centers the unscaled image over the target's center, and the scale then shrinks
                // it around its own center. For example, a 100x100 target at (900, 1700) and a
                // 1080x1440 image give x = 900 + 50 - 540 = 410 and y = 1700 + 50 - 720 = 1030.
                float x = location[0] + (pictureView.getWidth() / 2) - (scaledWidth / 2);
                float y = location[1] + (pictureView.getHeight() / 2) - (scaledHeight / 2);

                // Matches the image's height to the target's: 100 / 1440 gives about 0.069.
                float scale = pictureView.getHeight() / (float) takenImageView.getHeight();


                // Fly the captured image into the gallery thumbnail, then reset the view
                takenImageView.animate()
                        .x(x)
                        .y(y)
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                takenImageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Restores the position and scale, and drops the bitmap, so the
                                // view is ready for the next capture.
                                takenImageView.setTranslationX(leftEdgeX);
                                takenImageView.setTranslationY(topEdgeY);
                                takenImageView.setScaleX(1);
                                takenImageView.setScaleY(1);
                                takenImageView.setImageBitmap(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }


                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).start();
            }
        });

    }

    /**
     * The bitmap is set while the view is invisible; onAnimationStart in animateCapturedImage
     * makes it visible. A null bitmap only refreshes the two target views.
     */
    public void showCapturedImage(final Bitmap bitmap) {
        galleryView = (ImageView) rootView.findViewById(R.id.gallery);
        thumbnailsScrollBar = (ThumbnailsScrollBar) rootView.findViewById(R.id.camera_view_thumbnails_layout);

        if (bitmap != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takenImageView.setVisibility(View.INVISIBLE);
                    takenImageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Writes the markers view's on-screen center into point. Rotation is set to zero while
     * measuring so getLocationOnScreen reports the unrotated position, then restored. Without the
     * markers view the point becomes (-100, -100).
     */
    public void fillPreviewCenter(Point point) {
        if (previewController != null && previewController.getMarkersView() != null) {

            int[] location = new int[2];
            float prevAngle = previewController.getMarkersView().getRotation();
            previewController.getMarkersView().setRotation(0);

            previewController.getMarkersView().getLocationOnScreen(location);

            int markersHeight = previewController.getMarkersView().getHeight();
            int markersWidth = previewController.getMarkersView().getWidth();

            previewController.getMarkersView().setRotation(prevAngle);

            point.x = location[0] + markersWidth / 2;
            point.y = location[1] + markersHeight / 2;
        } else {
            point.x = -100;
            point.y = -100;
        }
    }

    /**
     * While set, the next onPause() skips teardown and the next onResume() skips setup once,
     * clearing the flag.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    /**
     * Called on a background thread from onResume(). The first call shows the progress bar until the
     * first filter initializes. In tutorial mode it blocks that thread for 2 s before the filter
     * change.
     */
    public void startFilter() {
        // firstFilterStart is true only for the first call on this fragment instance.
        if (firstFilterStart) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.camera_view_progress_bar).setVisibility(View.VISIBLE);
                }
            });
            // Cleared right after the progress bar is posted, so later resumes take the else
            // branch.
            firstFilterStart = false;
            if (renderThread != null) {
                // The listener on the first filter hides the progress bar and schedules the
                // tutorial once the filter has initialized.
                LookupFilter filter = renderThread.getFilters().get(0);
                filter.setListener(new OnInitListener() {
                    @Override
                    public void onInitialized() {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                rootView.findViewById(R.id.camera_view_progress_bar).setVisibility(View.GONE);
                                ((FragmentsActivity) getActivity()).scheduleCameraTutorial();
                            }
                        });
                    }
                });
                // In tutorial mode this background thread waits 2 s and then asks for a filter
                // change; otherwise the filters are reset.
                if (cameraSettings.isTutorialMode()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    renderThread.getHandler().requestFilterChange();
                } else {
                    renderThread.requestFilterReset();
                }

            }
        } else {
            // On later starts the tutorial is scheduled only if it is still pending and tutorial
            // mode is off.
            if (cameraSettings.isTutorialPending() && !cameraSettings.isTutorialMode()) {
                ((FragmentsActivity) getActivity()).scheduleCameraTutorial();
            }
            if (renderThread != null)
                renderThread.requestFilterReset();
        }

    }

    public void showProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.camera_view_progress_bar).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Changes the view directly on the calling thread, unlike showProgress.
     */
    public void hideProgress() {
        rootView.findViewById(R.id.camera_view_progress_bar).setVisibility(View.GONE);
    }

    /**
     * Only for the one device model that isNexus4 checks, and only with a render thread. HDR scene
     * mode forces the render zoom to 1.0. Otherwise the ratio comes from zoomRatios at the
     * camera's zoom index: index 3 with 10 ratios uses zoomRatios[3]. An index past the end of the
     * array leaves the zoom unchanged.
     */
    public void applyZoom(final Camera.Parameters cameraParams) {
        if (isNexus4() && renderThread != null) {

            if (!cameraParams.getSceneMode().equals(Camera.Parameters.SCENE_MODE_HDR)) {
                if (zoomRatios != null && zoomRatios.length > cameraParams.getZoom()) {
                    float ratio = zoomRatios[cameraParams.getZoom()];
                    renderThread.getHandler().setZoomRatio(ratio);
                }
            } else {
                renderThread.getHandler().setZoomRatio(1.0f);
            }
        }
    }

    /**
     * Switches to auto focus mode, then triggers a focus. The callback applies the parameters
     * again and beeps only on success. A RuntimeException from the camera ends the method without
     * any other action.
     */
    final void setupAutoFocus() {
        if (cameraView.cameraDevice == null)
            return;
        try {
            final Camera.Parameters params = cameraView.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            cameraView.cameraDevice.setParameters(params);
            cameraView.cameraDevice.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    cameraView.applyParameters(params, true);
                    if (success) {
                        // Plays at 0.99 volume on both channels, priority 0, with no loop, at
                        // normal rate.
                        soundPool.play(focusSoundId, 0.99f, 0.99f, 0, 0, 1);
                    }
                }
            });
        } catch (RuntimeException re) {
        }
    }

    private boolean isSdkAtLeast14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public void playShutterSound() {
        if (hasShutterSound()) {
            soundPool.play(shutterSoundId, 0.99f, 0.99f, 0, 0, 1);
        }
    }


    public boolean hasShutterSound() {
        return (shutterSoundId != -1);
    }

    /**
     * Read and cleared by startFilter.
     */
    private boolean firstFilterStart = true;

    @Override
    public void onResume() {
        super.onResume();
        // A flagged pause makes this resume a no-op and clears the flag, matching the early return
        // in onPause.
        if (paused) {
            setPaused(false);
            return;
        }
        resumedInstance = this;
        Logger.info("Camera51", "sending event: app started");


        // Done before the camera is created, so the capture target is known before any picture is
        // taken.
        handleCaptureIntent();

        if (isSdkAtLeast14()) {

            Point screenSize = AccountHelper.getScreenSize(getActivity());
            // A new thread is built on every full resume, because onPause shuts down the old one.
            renderThread = new RenderThread(screenSize);
        }

        // releaseCamera nulls the controller, so every full resume after a pause builds a new one.
        if (previewController == null) {
            previewController = new CameraControlsView(this.getActivity(), CameraFragment.this, null);

            overlayContainer = (FrameLayout) rootView.findViewById(R.id.UIControllersOverlay);

            overlayContainer.addView(previewController);

        }

        if (cameraView == null) {
            createCameraView();
        }

        Camera.Parameters camParams = cameraView.getParameters();
        // Without a camera, onCameraError or CameraActivity's error dialog ends the screen.
        if (camParams == null)
            return;

        if (isSdkAtLeast14()) {
            // The render thread is sized from the camera's preview size. It waits for its handler
            // before being handed to the camera view, so frames can be posted to it at once.
            renderThread.setVideoSize(camParams.getPreviewSize().width, camParams.getPreviewSize().height);
            renderThread.setName("TexFromCam Render");
            renderThread.start();
            renderThread.awaitHandlerReady();
            cameraView.setRenderThread(renderThread);
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        Log.d("sensor", "unregister:" + previewController.toString());
        Logger.warn("MainActivity", "onResume");
        // Disabled again in onPause.
        previewController.getOrientationListener().enable();

        // Reapplies the stored aspect ratio to the new controls and camera view.
        setAspectRatio(cameraSettings.getAspectRatio());

        // startFilter may sleep for 2 s, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFilter();
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView loads the sounds into a new pool.
        soundPool.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike onResume, this leaves the paused flag set, so the matching onResume can clear it.
        if (paused)
            return;
        resumedInstance = null;
        if (previewController != null && previewController.getOrientationListener() != null) {
            previewController.getOrientationListener().disable();
        }
        // The camera is released before the render thread is shut down.
        releaseCamera();
        if (isSdkAtLeast14()) {
            if (renderThread != null) {
                // Shuts down only a thread that is still running and has a handler.
                if (renderThread.getHandler() != null && renderThread.isAlive()) {
                    renderThread.getHandler().shutdown();
                }
            }
        }
    }

    /**
     * The camera id comes from the stored config, which ensureDefaultSettings guarantees exists.
     * The view is removed from any previous parent and added at index 0, so it sits beneath the
     * holder's other children.
     */
    protected void createCameraView() {
        int cameraId = AppSettings.getInstance(getActivity()).getCameraConfig().getCameraId();
        if (cameraView == null) {
            cameraView = CameraActivity.newInstance(this, cameraId);
            FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (cameraView.getParent() != null)
                ((FrameLayout) cameraView.getParent()).removeView(cameraView);
            cameraPreviewHolder.addView(cameraView, 0, cameraLayoutParams);
            previewController.setCamera(cameraView);
        }
        if (imageStore != null) {
            previewController.setThumbnails(imageStore);
        }
    }

    /**
     * Order: stop the preview, stop the camera, remove both views, then release the controller and
     * the camera view. Nulling cameraView makes the next onResume call createCameraView.
     */
    protected void releaseCamera() {
        if (cameraView != null) {
            cameraView.stopPreview();
            cameraView.stopCamera();
            Logger.warn("MainActivity", "releaseCameraData - after stop camera");
            if (cameraPreviewHolder != null)
                cameraPreviewHolder.removeView(cameraView);
            if (overlayContainer != null)
                overlayContainer.removeView(previewController);

            previewController.releaseCamera();
            // Nulled so the next onResume() builds a fresh controller.
            previewController = null;
            cameraView.release();
            cameraView = null;
        }
    }

    /**
     * Registers the markers view for camera frames, resets the zoom to 0, and builds the detectors
     * that onTouch uses, so touches depend on this having run.
     */
    public Camera.Parameters configureCamera(PhiCamera camera) {
        camera.addFrameCallback(previewController.getMarkersView());
        if (previewController != null && previewController.getMarkersView() != null) {
            previewController.getMarkersView().setPhiCamera(camera);
        }
        Camera.Parameters params = camera.getParameters();
        params.setZoom(0);

        scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener(this));
        gestureDetector = new GestureDetector(getActivity(), new TapListener(this));
        return params;
    }

    /**
     * Shows a centered error toast and shows it again each second for 6 s. It also sends a
     * no-camera-access analytics event labelled with the device id, and finishes the activity
     * right after starting the timer.
     */
    public void onCameraError(RuntimeException re) {
        if (!noCameraAccessReported) {
            noCameraAccessReported = true;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder
                    .append('\n')
                    .append(getString(R.string.cant_access_camera_message_title))
                    .append("\n\n")
                    .append(getString(R.string.cant_access_camera_message))
                    .append("\n\n");
            final Toast toast = Toast.makeText(getActivity(), stringBuilder.toString(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Keep re-showing the toast so the message stays visible for six seconds
            CountDownTimer timer = new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            };
            timer.start();
            Analytics.sendHit(new HitBuilders.EventBuilder().setCategory("crash").setAction("no_camera_access").setLabel(deviceId).build
                    ());

            getActivity().finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureConsumed = false;
        scaleDetector.onTouchEvent(event);
        if (!gestureConsumed) {
            gestureDetector.onTouchEvent(event);
        }


        // Swipe counting happens only while exactly two pointers are down; any other count resets
        // the start x.
        if (event.getPointerCount() == 2) {


            // Count two-finger swipes to the right within 3.5 seconds
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Tracks the pointer at index 1, the second finger.
                    touchStartX = (int) event.getX(1);
                    pointerDownPending = true;
                    // If more than 3.5 s have passed since the window started, a new window begins
                    // and the count resets.
                    if (System.currentTimeMillis() - lastTouchTime > 3500) {
                        lastTouchTime = System.currentTimeMillis();
                        tapCount = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int touchX = (int) event.getX(1);
                    // A swipe counts when the second finger moves right by more than 60% of the
                    // screen width: with screenWidth 1080, by more than 648 px.
                    if (touchStartX - touchX < -screenWidth * 0.60 && pointerDownPending) {
                        tapCount++;
                        pointerDownPending = false;
                    }
                    break;
            }

            // A count of three goes back to zero.
            if (tapCount >= 3) {
                tapCount = 0;
            }

            Logger.debug("touch_ev", tapCount + "");

        } else {
            touchStartX = 0;
        }
        // Always consumes the event.
        return true;
    }

    public void rotateDialogs(int orientation) {
        rotateDialogsLayout.setRotation(orientation, false);
    }

    private static boolean isNexus4() {
        return "Nexus 4".equals(Build.MODEL);
    }


    /**
     * Picks the dark shutter animation when the selected filter is a ShadowMaskFilter, and the
     * normal one otherwise. The drawable is fetched again after the background changes, and it is
     * stopped before start so it plays from its first frame.
     */
    public void startShutterAnimation() {
        if (shutterView == null || shutterAnimation == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (cameraView.getSelectedFilter() instanceof ShadowMaskFilter) {
                    shutterView.setBackgroundResource(R.drawable.shutter_anim_dark);
                } else {
                    shutterView.setBackgroundResource(R.drawable.shutter_anim);
                }
                shutterAnimation = (AnimationDrawable) shutterView.getBackground();
                shutterAnimation.stop();

                shutterView.setVisibility(View.VISIBLE);
                shutterAnimation.start();
            }
        });
    }
}
