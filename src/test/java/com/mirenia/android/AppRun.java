package com.mirenia.android;

import android.content.Intent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs FragmentsActivity as the host would: created, resumed, laid out, and the camera view's
 * surface handed over (Robolectric's compositor never creates surfaces by itself).
 */
public final class AppRun {

    public static FragmentsActivity start(Intent intent) {
        // Frames only as the clock moves: the progress spinner would otherwise animate forever.
        ShadowChoreographer.setPaused(true);
        ActivityController<FragmentsActivity> controller =
                Robolectric.buildActivity(FragmentsActivity.class, intent).setup().visible();
        FragmentsActivity activity = controller.get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        createSurface(activity.captureController.cameraView);
        return activity;
    }

    static void createSurface(CameraActivity view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        ShadowLooper.idleMainLooper();
    }
}
