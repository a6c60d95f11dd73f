/*
 * Receives camera face detections as a single shared listener and keeps the latest face rectangles
 * and scores, converted to preview pixels. Camera faces use coordinates from -1000 to 1000, and a
 * lazily built matrix mirrors, scales and shifts them into the preview size. Reads and writes of
 * the rectangles and the matrix lock on rects. setMirrored and setOrientation clear the matrix, so
 * the next detection rebuilds it with the current mirror flag and preview size. setOrientation
 * also creates a detection bitmap and a FaceDetector in portrait or landscape shape.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;

import java.util.ArrayList;

class FaceTracker implements Camera.FaceDetectionListener{
	private static FaceTracker instance = new FaceTracker();
	private FaceDetector.Face[] faces = new FaceDetector.Face[5];
	private ArrayList scores = new ArrayList();
	private final ArrayList rects = new ArrayList();
	private boolean hasFaces;
	private int orientation;
	/**
	 * Built together with mirrorMatrix and reset only when mirrorMatrix is null.
	 */
	private static Matrix rotationMatrix;
	private Bitmap detectionBitmap;
	private FaceDetector detector;
	private final Object lock = new Object();
	private static Matrix mirrorMatrix;
	private boolean mirrored;

	private FaceTracker(){

	}

	public static FaceTracker getInstance(){
		return instance;
	}

	@Override
	public void onFaceDetection(Camera.Face[] detectedFaces, Camera camera) {
		// Clears the previous rectangles and scores, so both lists always describe a single frame.
		synchronized(rects){
			hasFaces = true;
			rects.clear();
			scores.clear();
			initMatrices();
			for(Camera.Face face : detectedFaces){
				RectF rect = new RectF(face.rect);
				mirrorMatrix.mapRect(rect, rect);
				rects.add(new Rect((int)rect.left,(int)rect.top,(int)rect.right,(int)rect.bottom));
				// Camera.Face scores range from 1 to 100, so the stored value is a fraction from
				// 0.01 to 1.
				scores.add(new Double(face.score / 100D));
			}
		}
	}
    public void setMirrored(boolean mirrored) {
		synchronized(rects) {
			this.mirrored = mirrored;
			// Cleared rather than updated, so initMatrices rebuilds it with the new flag on the
			// next detection.
			mirrorMatrix = null;
		}
	}
	public void setHasFaces(boolean hasFaces) {
		this.hasFaces = hasFaces;
	}
	/**
	 * Does nothing while a matrix exists. The flip is applied before the scale, so a mirrored
	 * -1000 becomes 1000 and then the right edge.
	 */
	public void initMatrices(){
		if(mirrorMatrix == null){
		 	mirrorMatrix = new Matrix();
			rotationMatrix = new Matrix();
			mirrorMatrix.setScale(mirrored? -1 : 1, 1);
			// Preview size is read only when the matrix is built, so it must be known before the
			// first detection after a reset.
			int width = PhiCamera.getPreviewWidth();
			int height = PhiCamera.getPreviewHeight();
			mirrorMatrix.postRotate(0); // Matrix order is important here!
			// For example, orientation 1 rotates by -90 degrees about the point 120, 120.
			rotationMatrix.postRotate(orientation*-90, 120,120);
	        // camera face coordinates range from -1000 to 1000
	        mirrorMatrix.postScale(width/2000f, height/2000f);
	        // For example, in a 640 by 480 preview, x -1000 becomes -320 after scaling and 0 after
	        // the shift, and x 1000 becomes 640.
	        mirrorMatrix.postTranslate(width / 2f, height / 2f);
		}
	}

	public void setOrientation(int orientation) {
		synchronized(lock){
			this.orientation = orientation;
			// Any orientation other than 0 and 2 gets the taller 240 by 320 shape. Those two get
			// 320 by 240.
			if(orientation != 0 && orientation != 2){
				detectionBitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.RGB_565);
				detector = new FaceDetector(240,320,5);
			}
			else{
				detectionBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
				detector = new FaceDetector(320,240,5);
			}
		}
		synchronized(rects){
			// Cleared under the rects lock, so a detection in progress never sees the matrix
			// change partway through.
			mirrorMatrix = null;
		}
	}
}
