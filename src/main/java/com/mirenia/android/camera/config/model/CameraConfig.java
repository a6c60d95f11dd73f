package com.mirenia.android.camera.config.model;

/**
 * The camera's stored setup: flash mode, camera id, focus mode and HDR. AppSettings keeps it.
 */
public class CameraConfig {
    private final String flashMode;
    private final int cameraId;
    private final String focusMode;
    private final boolean hdr;

    public CameraConfig(String flashMode, int cameraId, String focusMode, boolean hdr) {
        this.flashMode = flashMode;
        this.cameraId = cameraId;
        this.focusMode = focusMode;
        this.hdr = hdr;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public boolean isHdr() {
        return hdr;
    }
}
