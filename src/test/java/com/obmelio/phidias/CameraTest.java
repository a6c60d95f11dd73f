/*
 * Robolectric tests of camera frame analysis, gyroscope movement and orientation, detection
 * mapping and properties loading, run under a plain Application so the app's own application class
 * never starts. frame builds synthetic NV21 previews with a dark box. next feeds such a frame
 * through the shadow camera's preview callback until the analysis puts a value on a queue. The
 * gyroscope test feeds rotation-vector events with timestamps 20 ms apart and reads its own
 * listener's event list.
 */
package com.obmelio.phidias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** NV21 frame: Y 200 with a Y 40 box from (x0,y0) to (x1,y1). */
    static byte[] frame(int w, int h, int x0, int y0, int x1, int y1) {
        // NV21 holds a full-size Y plane followed by a half-size chroma block. For 640 × 480 that
        // is 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Filling with 128 leaves the chroma neutral. The loop below then overwrites only the Y
        // plane.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            // x1 and y1 are exclusive, so equal bounds, as in frame(w, h, 0, 0, 0, 0), give no box
            // at all.
            nv21[i] = (byte) (x >= x0 && x < x1 && y >= y0 && y < y1 ? 40 : 200);
        }
        return nv21;
    }

    /** Sends the frame until a value arrives; a frame that comes while analysis runs is skipped. */
    static <T> T next(PhiCamera camera, byte[] frame, BlockingQueue<T> queue) throws InterruptedException {
        // Values left over from earlier frames are cleared so they are not read as this frame's
        // result.
        queue.clear();
        // Up to 100 sends with a 100 ms wait each, about ten seconds before the test gives up.
        for (int i = 0; i < 100; i++) {
            shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            T value = queue.poll(100, TimeUnit.MILLISECONDS);
            if (value != null)
                return value;
        }
        throw new AssertionError("no result");
    }

    @Test public void previewFramesGiveHintsAndMarkers() throws Exception {
        // The shadow camera needs camera 0 registered before PhiCamera opens it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PhiCamera camera = new PhiCamera(app, 0);
        final BlockingQueue<Integer> hints = new LinkedBlockingQueue<>();
        final BlockingQueue<List> markers = new LinkedBlockingQueue<>();
        camera.addResultCallback(holder -> {
            // Only codes of 22 or more are collected as hints.
            if (holder.getCode() >= 22)
                hints.add(holder.getCode());
        });
        camera.addFrameCallback((points, size) -> {
            // Only markers reported for a 320 × 240 size are collected.
            if (size[0] == 320 && size[1] == 240)
                markers.add(points);
        });
        camera.startPreview(new SurfaceTexture(0));
        int w = PhiCamera.getPreviewWidth(), h = PhiCamera.getPreviewHeight();
        assertEquals(640, w);

        assertEquals(24, (int) next(camera, frame(w, h, 0, 0, 0, 0), hints));
        assertEquals(22, (int) next(camera, frame(w, h, 0, 160, 200, 320), hints));
        // Horizontally, the box runs from 160/640 = 0.25 to 480/640 = 0.75, which is where the
        // markers at indices 0 and 2 are expected.
        byte[] centred = frame(w, h, 160, 120, 480, 360);
        assertEquals(25, (int) next(camera, centred, hints));
        List points = next(camera, centred, markers);
        assertEquals(4, points.size());
        assertEquals(new PointF(0.25f, 0.25f), points.get(0));
        assertEquals(new PointF(0.75f, 0.75f), points.get(2));
        camera.release();
    }

    @Test public void gyroMovingStillAndOrientation() {
        // A shared instance, so its state carries over between uses.
        GyroManager gyro = GyroManager.getInstance();
        gyro.initSensors(app);
        final List<String> events = new ArrayList<>();
        gyro.addListener(new GyroCallback() {
            public void onMoving() { events.add("moving"); }
            public void onStopped() { events.add("still"); }
            public void onOrientation(int orientation) { }
            public void onRotation(int azimuth) { }
        });
        long t = 1;
        // Values alternating between 0 and 10, every 20 ms, must report movement only once.
        for (int i = 0; i < 6; i++)
            gyro.onSensorChanged(event(i % 2 * 10f, t += 20000000L));
        assertEquals(Arrays.asList("moving"), events);
        // 40 still samples, 800 ms in all, must be followed by exactly one still event.
        for (int i = 0; i < 40; i++)
            gyro.onSensorChanged(event(0f, t += 20000000L));
        assertEquals(Arrays.asList("moving", "still"), events);

        // Orientation 100 is expected to map to 2, and 300 to 0.
        gyro.orientationListener.onOrientationChanged(100);
        assertEquals(2, OrientationNotifier.getInstance().getOrientation());
        gyro.orientationListener.onOrientationChanged(300);
        assertEquals(0, OrientationNotifier.getInstance().getOrientation());
    }

    static SensorEvent event(float v, long timestamp) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{v, v, v}).setTimestamp(timestamp).build();
    }

    @Test public void detectionRows() throws Exception {
        // Mapping from 480 × 270 to 1920 × 1080 is a factor of 4, so the face box 10, 10, 20, 20
        // becomes 40, 40, 80, 80.
        DetectionMapper.setScale(1920, 1080, 480, 270);
        DetectionMapper.setContactEnabled(true);
        float[][] rows = {{1, 10, 10, 20, 20}, {2, 0, 0, 1, 1}, {7}, {22}, {25}};
        List result = DetectionMapper.mapDetections(rows, 4);
        // Contact detection is switched off again right away, so this static setting does not
        // carry over to other tests.
        DetectionMapper.setContactEnabled(false);
        int[] codes = new int[result.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = ((ResultHolder) result.get(i)).getCode();
        assertArrayEquals(new int[]{1, 2, 10, 22, 13}, codes);
        // extras is private, so it is read by reflection. It is expected to be null for the row
        // that holds only 22.
        Field extras = ResultHolder.class.getDeclaredField("extras");
        extras.setAccessible(true);
        assertEquals(new RectF(40, 40, 80, 80), ((HashMap) extras.get(result.get(0))).get("faceRect"));
        assertNull(extras.get(result.get(3)));
    }

    @Test public void propertiesLoad() {
        PropertiesManager.getInstance().load(app);
        // The loaded properties are expected to hold version 1.
        assertEquals("1", PropertiesManager.getInstance().getProperty("version"));
    }
}
