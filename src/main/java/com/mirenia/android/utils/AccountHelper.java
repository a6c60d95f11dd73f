package com.mirenia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mirenia.android.CameraActivity;
import com.mirenia.android.FragmentsActivity;
import com.mirenia.android.R;
import com.mirenia.android.shader.LookupFilter;
import com.mirenia.android.shader.ShadowMaskFilter;
import com.obmelio.phidias.ImageData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Facts about the device and its storage, and the processing of a taken picture.
 */
public class AccountHelper {

    private static Boolean rotated;

    /**
     * The size of the default display, width first.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    /**
     * How the camera screen fits: TYPE_A has room for the top bar over the 4:3 preview, TYPE_C has
     * none for a row of thumbnails under the square preview, TYPE_B lies between. A row is a
     * quarter of the width, as a thumbnail, and the panel under the preview needs at least one.
     */
    public static ImageKind getImageKind(Context context) {
        Point size = getScreenSize(context);
        if (size.x <= 0 || size.y <= 0) {
            return ImageKind.UNKNOWN;
        }
        int topBar = (int) context.getResources().getDimension(R.dimen.top_bar_height);
        int row = size.x / 4;
        if (size.y >= topBar + size.x * 4 / 3 + row) {
            return ImageKind.TYPE_A;
        }
        if (size.y < topBar + size.x + 2 * row) {
            return ImageKind.TYPE_C;
        }
        return ImageKind.TYPE_B;
    }

    /**
     * True for devices whose natural orientation is landscape, e.g. most tablets.
     */
    public static boolean isLandscapeDevice(Context context) {
        int rotation = getDisplay(context).getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return landscape != turned;
    }

    /**
     * True when the back camera's sensor is mounted turned by 270 degrees instead of the usual 90,
     * so its image has to be turned the other way. Read once.
     */
    public static boolean isRotated() {
        if (rotated == null) {
            boolean result = false;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    result = info.orientation == 270;
                    break;
                }
            }
            rotated = result;
        }
        return rotated;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's picture root; its photos folder holds the ImageStore's pictures and its edited
     * folder the exported ones. Null while the external storage is not mounted.
     */
    public static File getExternalStorageDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        return new File(Environment.getExternalStorageDirectory(), "Mirenia");
    }

    /**
     * Decodes a taken JPEG, crops it to the aspect ratio mode (0: 3:4, 1: 1:1, 2: 9:16 as the
     * screen shows it) and adds it to the ImageStore under the photos folder, through the editor
     * when the background-removal filter is selected. The stored picture is turned by its EXIF
     * angle and the device orientation when it is saved. fastMode decodes at half size. The
     * listener gets the preview, turned as the screen shows it, before the store is told. Returns
     * null when the JPEG does not decode.
     */
    public static ImageData processImage(byte[] jpeg, int mode, Activity activity, boolean fastMode,
                                         LookupFilter filter, ProcessingListener listener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = fastMode ? 2 : 1;
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (decoded == null) {
            return null;
        }
        int exifRotation = readExifRotation(jpeg);
        int deviceOrientation = CameraActivity.getDeviceOrientation();

        Bitmap full = cropToMode(decoded, mode, exifRotation);

        // The preview's shorter side is the screen width, or the picture's when that is smaller.
        int screenWidth = getScreenSize(activity).x;
        float scale = Math.min(1f, (float) screenWidth / Math.min(full.getWidth(), full.getHeight()));
        Bitmap preview = Bitmap.createScaledBitmap(full, Math.round(full.getWidth() * scale),
                Math.round(full.getHeight() * scale), true);

        if (listener != null) {
            listener.onBitmap(rotate(preview, exifRotation));
        }

        File photoDir = new File(getExternalStorageDir(), "photos");
        photoDir.mkdirs();
        String path = new File(photoDir, System.currentTimeMillis() + "IMG.pcp").getPath();
        boolean useEditor = filter instanceof ShadowMaskFilter;
        // 270 is passed as -90: the editor decides whether width and height swap by comparing the
        // EXIF angle with -device and 180-device.
        int device = deviceOrientation == 270 ? -90 : deviceOrientation;
        return ((FragmentsActivity) activity).getImageStore().createImage(full, preview, path,
                exifRotation, device, useEditor);
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The clockwise angle the EXIF orientation asks for; 0 when there is none.
     */
    private static int readExifRotation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Cuts the centre of the bitmap to the mode's width:height as seen after turning it by
     * exifRotation. For example 1280x960 with EXIF 90 in mode 1 keeps the middle 960x960.
     */
    private static Bitmap cropToMode(Bitmap bitmap, int mode, int exifRotation) {
        float ratio;
        switch (mode) {
            case 1:
                ratio = 1f;
                break;
            case 2:
                ratio = 9f / 16f;
                break;
            default:
                ratio = 3f / 4f;
                break;
        }
        if (exifRotation == 90 || exifRotation == 270) {
            ratio = 1f / ratio;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((float) width / height > ratio) {
            cropWidth = Math.round(height * ratio);
        } else {
            cropHeight = Math.round(width / ratio);
        }
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    private static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
