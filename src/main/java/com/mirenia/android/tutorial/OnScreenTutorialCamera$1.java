package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Got-it click listener: hides the camera tutorial.
 */
class OnScreenTutorialCamera$1 implements View.OnClickListener {
	final OnScreenTutorialCamera camera;
	
	OnScreenTutorialCamera$1(OnScreenTutorialCamera camera) {
	    this.camera = camera;
	}
	
	public void onClick(View arg0) {
		camera.hideTutorial();
    }
}
