package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Hides the intro text, starts the video and begins progress polling.
 */
class OnScreenTutorialEditView$3$1 implements Runnable {
	final OnScreenTutorialEditView$3 parent;
	
	OnScreenTutorialEditView$3$1(OnScreenTutorialEditView$3 parent) {
	    this.parent = parent;
	}
	public void run() {
		parent.editView.text.animate().setDuration(500).alpha(0).withEndAction(null).start();
		parent.editView.text.setVisibility(View.INVISIBLE);
		
		// The video starts before slideIn, because the polling loop stops while isPlaying is
		// false.
		parent.editView.tutorialVideo.start();
		parent.editView.tutorialVideo.setOnCompletionListener(new OnScreenTutorialEditView$3$1$1(this));
		parent.editView.slideIn();
	}
}
