/*
 * Receives azimuth, pitch and roll angles together in one call.
 */
package com.obmelio.phidias;

public interface OrientationCallback {
    public void onOrientationAngles(double azimuth, double pitch, double roll);
}
