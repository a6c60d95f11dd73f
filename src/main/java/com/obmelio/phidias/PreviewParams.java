/*
 * Holds the preview state for one PhiCamera: dimensions, rotation, and the preview, recording and
 * locked flags. Package code can read and write the package-private fields directly, without the
 * accessors.
 */
package com.obmelio.phidias;

public class PreviewParams {
	/**
	 * Not set by the constructor, so it starts false; width, height and rotation start at 0.
	 */
	boolean changed;
	int previewWidth;
	int previewHeight;
	boolean preview;
	boolean recording;
	int rotation;
	private boolean locked;
	final PhiCamera camera;
	
	public PreviewParams(PhiCamera camera, boolean preview, boolean recording, boolean locked) {
		this.camera = camera;
		this.preview = preview;
		this.recording = recording;
		this.locked = locked;
	}

	public boolean isPreview() {
		return preview;
	}

	public boolean isRecording() {
		return recording;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public void setPreviewWidth(int previewWidth) {
		this.previewWidth = previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public void setPreviewHeight(int previewHeight) {
		this.previewHeight = previewHeight;
	}
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	public int getRotation() {
		return rotation;
	}
}
