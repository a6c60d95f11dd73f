/*
 * Lists camera failure reasons: unsupported architecture and unsupported face detection.
 */
package com.obmelio.phidias;

public enum CameraError {
    UNSUPPORTED_ARCHITECTURE,
    UNSUPPORTED_FACE_DETECTION
}
