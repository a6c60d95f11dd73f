package com.mirenia.android.tutorial;

import android.animation.Animator;

/**
 * Calls the camera tutorial's slideOut when the got-it button's fade stops, whether it ends
 * normally or is cancelled.
 */
class CameraTutorialSlideOutListener implements Animator.AnimatorListener {
	final OnScreenTutorialCamera camera;
	
	CameraTutorialSlideOutListener(OnScreenTutorialCamera camera) {
	    this.camera = camera;
	}
	
	public void onAnimationStart(Animator animation) {
	}

	public void onAnimationRepeat(Animator animation) {
	}

	public void onAnimationEnd(Animator animation) {
		camera.slideOut();
	}

	/**
	 * Cancellation also triggers slideOut, so the call is not skipped when the fade is
	 * interrupted.
	 */
	public void onAnimationCancel(Animator animation) {
		camera.slideOut();
	}
	
}
