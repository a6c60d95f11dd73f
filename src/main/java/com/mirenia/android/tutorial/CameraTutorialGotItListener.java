/*
 * Forwards a click on the camera tutorial's got-it view to the camera's hideTutorial, whichever
 * view was clicked.
 */
package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Got-it click listener: hides the camera tutorial.
 */
class CameraTutorialGotItListener implements View.OnClickListener {
	final OnScreenTutorialCamera camera;
	
	CameraTutorialGotItListener(OnScreenTutorialCamera camera) {
	    this.camera = camera;
	}
	
	public void onClick(View arg0) {
		camera.hideTutorial();
    }
}
