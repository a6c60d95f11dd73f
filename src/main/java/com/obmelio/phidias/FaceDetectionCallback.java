/*
 * Callback that receives the detected faces together with the PhiCamera that reported them.
 */
package com.obmelio.phidias;

import android.hardware.Camera;

public interface FaceDetectionCallback {
	public void onFacesDetected(Camera.Face[] faces, PhiCamera camera);
}
