/*
 * Each test starts the app through AppRun, takes the camera fragment's render thread by
 * reflection, and catches that thread's uncaught exceptions in failure, so a crash turns into a
 * clear assertion error in sync. sync relies on the thread's handler running messages in the order
 * they were sent. When a posted latch is counted down, everything sent before it has run, and ui
 * then runs what the render thread posted back to the main thread. frame hands the thread a frame,
 * because frames never arrive by themselves, and waits for it. After each test, stop shuts the
 * handler down and joins the thread.
 */
package com.mirenia.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirenia.android.AppRun;
import com.mirenia.android.CameraActivity;
import com.mirenia.android.CameraFragment;
import com.mirenia.android.FragmentsActivity;
import com.mirenia.android.R;
import com.mirenia.android.shader.ShadowMaskFilter;
import com.mirenia.android.shader.TextureLookupFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera page's render thread as the app runs it from its start: the handler's messages, the
 * background-removal switch, and the first capture's progress bar. Robolectric's SurfaceTexture
 * never reports frames, so the tests hand the thread its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    private FragmentsActivity activity;
    private CameraFragment fragment;
    private RenderThread thread;
    /**
     * Written on the render thread and read on the test thread, hence volatile.
     */
    private volatile Throwable failure;

    @Before
    public void start() {
        activity = AppRun.start(new Intent());
        fragment = activity.getCaptureController();
        thread = ReflectionHelpers.getField(fragment, "renderThread");
        // The crash is recorded instead of killing the thread silently, so sync can report it as
        // the cause.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                failure = e;
            }
        });
    }

    @After
    public void stop() throws InterruptedException {
        // One test already ends the thread by pausing the activity, so shutdown is sent only to a
        // live thread. The join waits at most five seconds.
        if (thread.isAlive()) {
            thread.getHandler().shutdown();
            thread.join(5000);
        }
    }

    /** Waits until the render thread has run everything sent to it so far. */
    private void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        thread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Five seconds without the latch means the thread is stuck or dead. Its recorded
        // exception, if any, becomes the cause.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("render thread stuck or dead", failure);
        }
        ui();
    }

    /**
     * Runs what other threads posted to the main thread. A pending layout holds those posts back
     * until the next frame, and frames only come as the clock moves.
     */
    private static void ui() {
        // Moves the clock by one frame, so posts held behind a pending layout get their frame.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
    }

    private void frame() throws InterruptedException {
        thread.onFrameAvailable(null);
        sync();
    }

    @Test
    public void handlerMessagesReachTheThread() throws Exception {
        CameraActivity cameraView = ReflectionHelpers.getField(fragment, "cameraView");
        // The camera preview draws into the render thread's own texture.
        assertSame(thread.getCameraTexture(), ReflectionHelpers.getField(cameraView, "previewTexture"));
        frame();

        // Zoom: only a Nexus 4 forwards the camera's zoom ratio to the renderer.
        ShadowBuild.setModel("Nexus 4");
        // With zoom ratios 1 and 2 and a zoom index of 1, the ratio is 2. A first texture
        // coordinate of 0.25 matches a crop to the middle half: (1 - 1/2) / 2.
        fragment.setZoomRatios(new float[] {1f, 2f});
        Camera.Parameters params = cameraView.getParameters();
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setZoom(1);
        fragment.applyZoom(params);
        sync();
        ScaledVertices vertices = ReflectionHelpers.getField(thread, "quadVertices");
        assertEquals(0.25f, vertices.getTexCoords().get(0), 1e-6f);

        // Capture: 300 pixels tall, 3:4 in the default 4:3 mode.
        final Bitmap[] captured = new Bitmap[1];
        // true means the render thread accepted the capture message.
        assertTrue(fragment.postRenderMessage(new BitmapHolder() {
            @Override
            public void setBitmap(Bitmap bitmap) {
                captured[0] = bitmap;
            }

            @Override
            public Bitmap getBitmap() {
                return captured[0];
            }
        }));
        sync();
        assertNotNull(captured[0]);
        // In the default 4:3 mode, 300 px tall gives 300 × 3 / 4 = 225 px wide.
        assertEquals(225, captured[0].getWidth());
        assertEquals(300, captured[0].getHeight());
        // The thread must still render frames after a capture.
        frame();

        // Shutdown: leaving the camera page's activity ends the thread.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing the activity ends the render thread, which the join then waits for.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aRecreatedSurfaceGetsItsOwnTextureAndFramebufferAndKeepsTheFilters() throws Exception {
        CameraActivity cameraView = ReflectionHelpers.getField(fragment, "cameraView");
        // The holder drops the bitmap. Only the capture's side effect on the framebuffer texture
        // is checked.
        BitmapHolder holder = new BitmapHolder() {
            @Override
            public void setBitmap(Bitmap bitmap) {
            }

            @Override
            public Bitmap getBitmap() {
                return null;
            }
        };
        fragment.postRenderMessage(holder);
        sync();
        // The framebuffer texture id after the first capture, to compare with the one made after
        // the surface is recreated.
        int framebuffer = ReflectionHelpers.getField(thread, "framebufferTexture");

        // The host takes the surface away and gives a new one, to the same render thread.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(cameraView).getFakeSurfaceHolder();
        // Every registered callback hears that the surface is gone, as it would on a real host.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        AppRun.createSurface(cameraView);
        sync();
        assertSame(thread.getCameraTexture(), ReflectionHelpers.getField(cameraView, "previewTexture"));
        fragment.postRenderMessage(holder);
        sync();
        // A capture on the new surface allocates a new framebuffer texture instead of reusing the
        // old id.
        assertFalse(framebuffer == (int) ReflectionHelpers.getField(thread, "framebufferTexture"));

        // The switch still changes the filter, so the filters survived the surface change.
        activity.findViewById(R.id.background_remove_switch).performClick();
        sync();
        assertTrue(thread.getCurrentFilter() instanceof TextureLookupFilter);
        frame();
    }

    @Test
    public void switchChangesTheFilterInUse() throws Exception {
        Switch backgroundRemove = activity.findViewById(R.id.background_remove_switch);
        // Waits until the thread has applied the filter it starts with.
        sync();
        assertTrue(thread.getCurrentFilter() instanceof ShadowMaskFilter);
        assertTrue(thread.hasCustomFilter());

        backgroundRemove.performClick();
        sync();
        assertTrue(thread.getCurrentFilter() instanceof TextureLookupFilter);
        assertFalse(thread.hasCustomFilter());
        frame();

        backgroundRemove.performClick();
        sync();
        // Switching back returns to the first filter in the list.
        assertSame(thread.getFilters().get(0), thread.getCurrentFilter());
        frame();
    }

    @Test
    public void firstFilterStartProgressHiddenOnceByFirstFilterInit() throws Exception {
        View progress = activity.findViewById(R.id.camera_view_progress_bar);
        // The bar is shown from another thread, so it is polled up to 100 times at 10 ms
        // intervals.
        for (int i = 0; i < 100 && progress.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ui();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Up to 100 frames until the filter's first initialization hides the bar.
        for (int i = 0; i < 100 && progress.getVisibility() != View.GONE; i++) {
            frame();
        }
        assertEquals(View.GONE, progress.getVisibility());

        // The listener fires once: a later reset of the filter leaves a shown bar alone.
        progress.setVisibility(View.VISIBLE);
        // Resetting the filter after the first initialization does not hide the bar again.
        fragment.startFilter();
        frame();
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
