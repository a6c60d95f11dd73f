/*
 * Listener for GyroManager events: movement start and stop, roll-based orientation and azimuth.
 */
package com.obmelio.phidias;

public interface GyroCallback {
	public void onMoving();
	public void onStopped();
	public void onOrientation(int orientation);
	public void onRotation(int azimuth);
}
