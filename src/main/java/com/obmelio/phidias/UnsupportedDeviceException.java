/*
 * Declares a checked exception that stores the CameraError given to its constructor in a private
 * field.
 */
package com.obmelio.phidias;

public class UnsupportedDeviceException extends Exception {
    private CameraError deviceInfo;

    public UnsupportedDeviceException(CameraError deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
