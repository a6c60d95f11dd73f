package com.mirenia.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.mirenia.android.shader.ShadowMaskFilter;
import com.mirenia.android.utils.AccountHelper;
import com.obmelio.phidias.ImageData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs FragmentsActivity as the host would: created, resumed, laid out, and the camera view's
 * surface handed over (Robolectric's compositor never creates surfaces by itself).
 */
public final class AppRun {

    public static FragmentsActivity start(Intent intent) {
        // Mounted, as on a device; Robolectric reports the external storage as removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Frames only as the clock moves: the progress spinner would otherwise animate forever.
        ShadowChoreographer.setPaused(true);
        ActivityController<FragmentsActivity> controller =
                Robolectric.buildActivity(FragmentsActivity.class, intent).setup().visible();
        FragmentsActivity activity = controller.get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        createSurface(activity.captureController.cameraView);
        return activity;
    }

    public static void createSurface(CameraActivity view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * A picture as the camera takes it in the aspect-ratio mode: a 600x800 red square on grey,
     * processed into the store, with labels when the background is removed.
     */
    static ImageData takePicture(FragmentsActivity activity, int mode, boolean removeBackground) {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(200, 300, 400, 500, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ImageData data = AccountHelper.processImage(jpeg.toByteArray(), mode, activity, false,
                removeBackground ? new ShadowMaskFilter() : null, null);
        data.finalizeEdit();
        return data;
    }
}
