/*
 * Starts FragmentsActivity for each test through start(), which clears a static flag and caches
 * the fragment, camera view, controls and Robolectric camera in fields the helpers share. jpeg(),
 * frame() and touch() build inputs: a decodable picture, an NV21 preview frame and multi-pointer
 * touch events. waitFor and sendFramesUntil drive the main looper, and give background threads
 * real time, until a condition holds; otherwise they fail. Each test then checks the outcome
 * through views, Robolectric shadows, preferences and logs.
 */
package com.mirenia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirenia.android.camera.config.model.CameraConfig;
import com.mirenia.android.render.RenderThread;
import com.mirenia.android.ui.ThumbnailsScrollBar;
import com.mirenia.android.utils.AccountHelper;
import com.obmelio.phidias.ImageData;
import com.obmelio.phidias.PhiCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

/**
 * The camera page's jobs, each from the app's start on Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private FragmentsActivity activity;
    private CameraFragment fragment;
    private CameraActivity view;
    private CameraControlsView controls;
    private Camera camera;

    private void start(Intent intent) {
        // The flag is static, so it is cleared before every start; without this, a value left by
        // an earlier start, in this test or another one, would carry over into the next.
        CameraFragment.noCameraAccessReported = false;
        activity = AppRun.start(intent);
        fragment = activity.captureController;
        view = fragment.cameraView;
        controls = fragment.previewController;
        // Null when no camera device was opened, as in cameraErrorsEndTheScreen; the tests that
        // use camera assume it opened.
        camera = view.cameraDevice != null ? view.cameraDevice.getCamera() : null;
    }

    /** A 640x480 grey JPEG as a camera would hand it. */
    static byte[] jpeg() {
        // The 640x480 size is what aspectRatiosLayOutAndControlsTurnWithTheDevice expects to come
        // back as a 480x480 square.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Produces a real, decodable JPEG, unlike the one Robolectric's camera hands to the
        // picture callback.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An NV21 preview frame, dark where the predicate holds for x, y (0..1), light elsewhere. */
    static byte[] frame(BiPredicate<Float, Float> dark) {
        // The sizes are the ones PhiCamera stored when the preview started; before that both are 0
        // and the frame comes out empty.
        int w = PhiCamera.getPreviewWidth(), h = PhiCamera.getPreviewHeight();
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is the neutral chroma value, so the frame has no colour; the loop below then
        // overwrites only the luma plane.
        Arrays.fill(nv21, (byte) 128);
        // i % w is the column and i / w the row, each scaled to 0..1; for w=640, h=480 and i=1000
        // that gives x=360/640=0.5625 and y=1/480.
        for (int i = 0; i < w * h; i++)
            nv21[i] = (byte) (dark.test((float) (i % w) / w, (float) (i / w) / h) ? 40 : 200);
        return nv21;
    }

    private void sendFramesUntil(BiPredicate<Float, Float> dark, Callable<Boolean> condition) throws Exception {
        // The frame is built once and the same array is delivered on every round.
        final byte[] nv21 = frame(dark);
        waitFor(() -> {
            // Each waitFor round hands one frame to the preview callback, so the analysis sees a
            // steady stream until the condition is met.
            shadowOf(camera).invokePreviewCallback(nv21);
            return condition.call();
        });
    }

    /**
     * Runs the main looper until the condition holds; background threads get up to 5 s. The clock
     * moves a frame each time, as a view's layout pass holds the looper's other messages back.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper clock 16 ms, so the full 250 rounds cover 4 s of looper
        // time.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (condition.call())
                return;
            // Real time passes only here, letting analysis and processing threads run; the looper
            // clock stays where it is during the sleep.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private View control(int id) {
        // Looks only inside the controls view; ids on the settings page are reached through
        // settingsController instead.
        return controls.findViewById(id);
    }

    private ImageData takeRealPicture() throws Exception {
        // The size before the picture is the index the new image gets, because get(count) below
        // assumes the image is appended at the end.
        final int count = activity.getImageStore().getImages().size();
        // Calls the view's picture callback directly with the decodable JPEG, so processing runs
        // on real data.
        view.pictureCallback.onPictureTaken(jpeg(), camera);
        waitFor(() -> activity.getImageStore().getImages().size() > count);
        return (ImageData) activity.getImageStore().getImages().get(count);
    }

    /**
     * Makes one finger pointer per x value, with ids 0..n-1 in the same order and every pointer at
     * y 213.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 213;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void previewOfStoredCameraRunsUntilPauseOrCrash() throws Exception {
        // The camera id 1 is stored before the start, so the screen opens the stored camera; the
        // next assertion checks this.
        AppSettings.getInstance(RuntimeEnvironment.getApplication())
                .setCameraConfig(new CameraConfig("off", 1, "auto", false));
        start(new Intent());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        // A frame reaches the analysis, whose result comes back as a hint.
        final ViewGroup hints = (ViewGroup) activity.findViewById(R.id.notifications_container);
        // The predicate is never true, so the frame is plain light with no dark object, and the
        // analysis answers with a hint.
        sendFramesUntil((x, y) -> false, () -> hints.getChildCount() > 0);

        // Pause releases the camera and clears the fragment's camera view. Resume builds a new
        // view, which needs its surface handed over again before its camera previews.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(fragment.cameraView);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        view = fragment.cameraView;
        AppRun.createSurface(view);
        camera = view.cameraDevice.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        try {
            // Calls the default handler directly; whatever it rethrows is ignored, since the test
            // checks only that the camera is released.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } catch (RuntimeException ignored) {
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void shutterTakesPictureAndStoresIt() throws Exception {
        start(new Intent());
        // The click goes through the real shutter path, and shutterCount records the one capture.
        control(R.id.shutter).performClick();
        assertEquals(1, view.shutterCount.get());
        assertEquals(View.VISIBLE, fragment.shutterView.getVisibility());
        assertTrue(shadowOf(fragment.soundPool).wasPathPlayed("/system/media/audio/ui/camera_click.ogg"));
        // Robolectric's camera hands an empty JPEG: it does not decode.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failed decode ends in a toast, while the preview keeps running.
        assertEquals(activity.getString(R.string.camera_processing_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera).isPreviewing());

        ThumbnailsScrollBar strip = (ThumbnailsScrollBar) control(R.id.camera_view_thumbnails_layout);
        // The count is taken first, so the picture below must add exactly one thumbnail.
        int thumbnails = strip.getChildCountInScrollBar();
        ImageData image = takeRealPicture();
        // The file goes to a photos folder under the external storage directory, which AppRun
        // reports as mounted.
        assertEquals(new File(AccountHelper.getExternalStorageDir(), "photos"), new File(image.getImagePath()).getParentFile());
        assertEquals(View.VISIBLE, fragment.takenImageView.getVisibility());
        assertEquals(thumbnails + 1, strip.getChildCountInScrollBar());
        // The label is sent once processing is done, hence the wait; the default aspect ratio
        // gives 3_4.
        waitFor(() -> "filter:true,aspect_ratio:3_4".equals(view.analyticsParams.get("&el")));
    }

    @Test
    public void longPressTakesPictureAfterTheDelay() throws Exception {
        start(new Intent());
        View shutter = control(R.id.shutter);
        // A long press followed by a click, after which the progress bar shows while the timer
        // runs.
        shutter.performLongClick();
        shutter.performClick();
        assertEquals(View.VISIBLE, control(R.id.shutter_progress_bar).getVisibility());
        // At 2900 ms nothing has been taken, but by 3100 ms one picture has, so the delay lies
        // between those two times.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(0, view.shutterCount.get());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, view.shutterCount.get());
        assertEquals("delayed picture taken", view.analyticsParams.get("&ea"));
    }

    @Test
    public void backgroundSwitchSelectsFilterAndEditor() throws Exception {
        start(new Intent());
        Switch removal = (Switch) control(R.id.background_remove_switch);
        // With the switch on, filter 0 is selected and a picture carries labels; turning it off
        // selects filter 1, disables filtering and drops the labels.
        assertTrue(removal.isChecked());
        assertSame(view.getAvailableFilters().get(0), view.getSelectedFilter());
        assertFalse(takeRealPicture().isLabMissing());

        removal.performClick();
        assertSame(view.getAvailableFilters().get(1), view.getSelectedFilter());
        assertFalse(view.isFilterEnabled());
        assertTrue(takeRealPicture().isLabMissing());
    }

    @Test
    public void tapFocusesAndPinchOrBarZooms() throws Exception {
        start(new Intent());
        // The test changes this object and later reads focus areas and zoom from it, so it relies
        // on it being the parameters the app works on.
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        // A max zoom of 4 is what the bar's progress of 100 maps to at the end of the test.
        params.set("max-zoom", 4);
        shadowOf(params).setMaxNumFocusAreas(1);
        View markers = controls.getMarkersView();
        // If the markers view spans the 320-wide 4:3 preview, 426 px high, then 160,213 is its
        // centre. The camera's -1000..1000 focus space puts that at 0,0, which gives the ±100 box
        // asserted below.
        markers.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160));
        markers.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160));
        // 400 ms lets the posted focus request run before it is checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(new Rect(-100, -100, 100, 100), params.getFocusAreas().get(0).rect);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(shadowOf(fragment.soundPool).wasResourcePlayed(R.raw.camera_focus_beep));

        // ACTION_POINTER_DOWN combined with pointer index 1 shifted into the index bits marks the
        // second finger going down.
        int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 120 px apart (100 and 220), then spread to 200 and 280 px; this pinch
        // is expected to move zoom from 0 to 1.
        markers.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        markers.dispatchTouchEvent(touch(second, 100, 220));
        markers.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 260));
        markers.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 300));
        assertEquals(1, params.getZoom());

        // The page's zoom bar, dragged to its right end, snaps there and zooms all the way.
        SeekBar bar = (SeekBar) control(R.id.zoom_bar);
        // The bar's window position lets the drag go through the decor view, so it takes the
        // normal touch dispatch path.
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        float y = at[1] + bar.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        // Sends DOWN at x 20, then MOVE events every 10 px up to the bar's width, with event times
        // growing alongside x.
        for (int x = 20, action = MotionEvent.ACTION_DOWN; x <= bar.getWidth(); x += 10, action = MotionEvent.ACTION_MOVE)
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + x, action, at[0] + x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, at[0] + bar.getWidth(), y, 0));
        assertEquals(100, bar.getProgress());
        assertEquals(4, params.getZoom());
    }

    @Test
    public void rendererDrawsThePreviewInTheFrameTheControlsLayOut() throws Exception {
        // The qualifiers set a 360x740 dp screen before start, so the layout is computed for that
        // size.
        RuntimeEnvironment.setQualifiers("w360dp-h740dp");
        start(new Intent());
        RenderThread thread = ReflectionHelpers.getField(fragment, "renderThread");
        Object quad = ReflectionHelpers.getField(thread, "localDrawer");
        // The render thread fills in screenHeight on its own, hence the wait before it is read.
        waitFor(() -> (int) ReflectionHelpers.getField(thread, "screenHeight") > 0);
        int height = ReflectionHelpers.getField(thread, "screenHeight");
        // 4:3 below the top bar, then 16:9 and 1:1 as the settings page's row switches them.
        assertEquals(48, fragment.shutterView.getTranslationY(), 0);
        for (int i = 0; i < 3; i++) {
            float side = ReflectionHelpers.getField(quad, "width");
            // centerY counts from the bottom, so the top edge is height - centerY - side/2; for
            // example, height 740, centerY 512 and side 360 give 740 - 512 - 180 = 48.
            float top = height - (float) ReflectionHelpers.getField(quad, "centerY") - side / 2;
            assertEquals(fragment.shutterView.getTranslationY(), top, 1);
            assertEquals(fragment.shutterView.getLayoutParams().height, side, 1);
            // Each click switches the aspect ratio before the next round, so the three rounds
            // cover 4:3, 16:9 and 1:1.
            activity.settingsController.getView().findViewById(R.id.aspect_ratio).performClick();
        }
    }

    @Test
    public void releasedControlsStopFeedingTheirThumbnailStrip() throws Exception {
        start(new Intent());
        // Each pause and resume builds new controls along with their own thumbnail strip.
        for (int i = 0; i < 2; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        // The image store's private listener set is read by reflection, to count the strips still
        // registered.
        HashSet<?> listeners = ReflectionHelpers.getField(activity.getImageStore(), "listeners");
        int strips = 0;
        for (Object listener : listeners)
            strips += listener instanceof ThumbnailsScrollBar ? 1 : 0;
        // The editor's strip and the visible camera strip.
        assertEquals(2, strips);
        // The strip that remains is the one in the current controls, so the strips from the two
        // earlier controls were removed.
        assertTrue(listeners.contains(fragment.previewController.findViewById(R.id.camera_view_thumbnails_layout)));
    }

    @Test
    public void aspectRatiosLayOutAndControlsTurnWithTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start, so the screen finds it when it registers for
        // sensor events.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start(new Intent());
        // On the 320x470 screen the panel sits under a 4:3 preview, then (16:9) under the
        // preview's top bar, square and the thumbnail row, then (1:1) under the top bar and square.
        View panel = control(R.id.panel);
        // 426 is 320 * 4 / 3 = 426.67 with the fraction dropped: the height of a 4:3 preview on a
        // 320 px wide screen.
        assertEquals(426, panel.getTranslationY(), 0);
        View row = activity.settingsController.getView().findViewById(R.id.aspect_ratio);
        row.performClick();
        // Each click on the settings row stores the next ratio: 2 for 16:9, then 1 for 1:1.
        assertEquals(2, AppSettings.getInstance(activity).getAspectRatio());
        assertEquals(448, panel.getTranslationY(), 0);
        row.performClick();
        assertEquals(1, AppSettings.getInstance(activity).getAspectRatio());
        assertEquals(368, panel.getTranslationY(), 0);
        // The 640x480 picture is stored square.
        final File full = new File(takeRealPicture().getFullPath());
        // The full picture is written in the background, so the test waits until the file is
        // non-empty.
        waitFor(() -> full.length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(full.getPath(), bounds);
        assertEquals(480, bounds.outWidth);
        assertEquals(480, bounds.outHeight);

        // Gravity along -x: the device is turned to 90 degrees; the controls turn back (the
        // animation itself runs on the GPU's thread, which Robolectric has not).
        shadowOf(sensors).sendSensorEventToListeners(gravity(accelerometer, -9.8f, 0), accelerometer);
        assertEquals(-90, controls.displayRotation);
        assertEquals(90, CameraActivity.getDeviceOrientation());
        // A capture keeps its orientation; the new one follows once it is done.
        control(R.id.shutter).performClick();
        shadowOf(sensors).sendSensorEventToListeners(gravity(accelerometer, 0, -9.8f), accelerometer);
        assertEquals(90, CameraActivity.getDeviceOrientation());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(180, CameraActivity.getDeviceOrientation());
    }

    private static SensorEvent gravity(Sensor sensor, float x, float y) {
        // The timestamp is taken on the elapsed-realtime clock, in nanoseconds.
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, 0})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    @Test
    public void hintsShowTimedAndMarkersFollowTheObject() throws Exception {
        start(new Intent());
        final ViewGroup hints = (ViewGroup) activity.findViewById(R.id.notifications_container);
        // Reporting 90 here is what makes the hint come out rotated by -90 below.
        controls.getOrientationListener().onOrientationChanged(90);
        // One frame, so that no later result shows the hint anew.
        shadowOf(camera).invokePreviewCallback(frame((x, y) -> false));
        waitFor(() -> hints.getChildCount() > 0);
        TextView hint = (TextView) hints.getChildAt(0);
        // After 4700 ms the same hint is still shown; the twelve 100 ms steps that follow add 1200
        // ms, after which it is gone.
        ShadowLooper.idleMainLooper(4700, TimeUnit.MILLISECONDS);
        assertSame(hint, hints.getChildAt(0));
        assertEquals(activity.getString(R.string.Camera_screen_object_not_found_alert), hint.getText().toString());
        assertEquals(-90, hint.getRotation(), 0);
        // Its fade runs frame by frame.
        for (int i = 0; i < 12; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, hints.getChildCount());

        // A busy background is hinted until a plain frame shows the object.
        sendFramesUntil((x, y) -> x * 16 % 2 < 1, () -> hints.getChildCount() > 0);
        assertEquals(activity.getString(R.string.Camera_screen_background_alert),
                ((TextView) hints.getChildAt(0)).getText().toString());
        final View markers = controls.getMarkersView();
        final Bitmap drawn = Bitmap.createBitmap(markers.getWidth(), markers.getHeight(), Bitmap.Config.ARGB_8888);
        // The dark square covers the middle half of the frame in each axis.
        sendFramesUntil((x, y) -> x >= .25f && x < .75f && y >= .25f && y < .75f, () -> {
            drawn.eraseColor(0);
            markers.draw(new Canvas(drawn));
            // The pixel at a quarter of the width and half the height lies on the square's left
            // edge, so it is only drawn once the marker box follows the object and the hint is
            // gone.
            return hints.getChildCount() == 0 && drawn.getPixel(markers.getWidth() / 4, markers.getHeight() / 2) != 0;
        });
        // The centre of the box stays transparent, because only its outline is drawn.
        assertEquals(0, drawn.getPixel(markers.getWidth() / 2, markers.getHeight() / 2));
    }

    @Test
    public void captureIntentWritesThePictureAndReturnsOk() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        byte[] jpeg = jpeg();
        // A capture intent with an output uri gets the bytes written unchanged; the activity
        // returns RESULT_OK, finishes and adds nothing to the image store.
        view.pictureCallback.onPictureTaken(jpeg, camera);
        assertArrayEquals(jpeg, Files.readAllBytes(output.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getImageStore().getImages().size());
    }

    @Test
    public void cameraErrorsEndTheScreen() throws Exception {
        // The device lists only camera 1: the stored camera 0 cannot be opened.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        start(new Intent());
        assertNull(view.cameraDevice);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.cant_access_camera_message)));
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        boolean hit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            hit |= item.msg.contains("no_camera_access");
        // The missing camera is reported to Analytics, as the log line shows.
        assertTrue(hit);

        // The camera list is cleared and toasts are reset, so the second start is judged on its
        // own.
        ShadowCamera.clearCameraInfo();
        ShadowToast.reset();
        Field loaded = PhiCamera.class.getDeclaredField("libraryLoaded");
        loaded.setAccessible(true);
        // With libraryLoaded set to false, PhiCamera's constructor throws
        // UnsupportedDeviceException. It is set back in finally, so later tests in the same class
        // loader can open the camera.
        loaded.set(null, false);
        try {
            start(new Intent());
        } finally {
            loaded.set(null, true);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An unsupported device gets a dialog instead of a toast.
        assertEquals(activity.getString(R.string.camera_error_unsupported_device), shadowOf(dialog).getMessage().toString());
        assertNull(ShadowToast.getLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        // Confirming the dialog finishes the screen and leaves an app_crashed count of 1 in the
        // rater preferences.
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName() + ".rater", 0).getInt("app_crashed", 0));
    }
}
