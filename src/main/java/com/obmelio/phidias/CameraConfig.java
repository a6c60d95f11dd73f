/*
 * Holds the camera settings for one PhiCamera: a PreviewParams instance plus focus, exposure,
 * white balance, zoom, brightness, mirroring and auto-rotate values. The constructor sets the
 * defaults. Most members only store and return values; setShowLog instead forwards at once to the
 * logging switches.
 */
package com.obmelio.phidias;

public class CameraConfig {
	final PhiCamera camera;
	PreviewParams params;
	private boolean focusEnabled;
	private boolean exposureEnabled;

	private boolean whiteBalanceEnabled;
	private int zoom;
	private int brightness;
	private boolean mirrored;
	private boolean autoRotate;

	public PreviewParams getParams() {
		return params;
	}

	public void setParams(PreviewParams params) {
		this.params = params;
	}

	public boolean isFocusEnabled() {
		return focusEnabled;
	}

	public void setFocusEnabled(boolean value) {
		focusEnabled = value;
	}

	public boolean isWhiteBalanceEnabled() {
		return whiteBalanceEnabled;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}


	public boolean isMirrored() {
		return mirrored;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}


	/**
	 * Changes static state that every instance shares, not this config: the Logger switch and
	 * PhiCamera's own log flag.
	 */
	public void setShowLog(boolean value) {
		Logger.setEnabled(value);
		PhiCamera.setShowLogN(value);
	}

	
	public CameraConfig(PhiCamera camera) {
		this.camera = camera;
		// Starts with a PreviewParams bound to the same camera that is not previewing, not
		// recording and not locked.
		params = new PreviewParams(camera, false, false, false);
		focusEnabled = true;
		exposureEnabled = true;
		whiteBalanceEnabled = true;
		zoom = 0;
		brightness = 0;
		mirrored = false;
		autoRotate = true;
	}
}
