package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Replay: hides both buttons, restarts progress polling and plays the video again.
 */
class OnScreenTutorialEditView$2$1 implements Runnable {
	final OnScreenTutorialEditView$2 parent;
	
	OnScreenTutorialEditView$2$1(OnScreenTutorialEditView$2 parent) {
	    this.parent = parent;
	}
	public void run() {
		// GONE rather than transparent, so the buttons cannot be tapped during the replay.
		parent.editView.gotItButton2.setVisibility(View.GONE);
		parent.editView.replayButton.setVisibility(View.GONE);
		// The video starts before slideIn, because the polling loop stops while isPlaying is
		// false.
		parent.editView.tutorialVideo.start();
		parent.editView.slideIn();
	}
}
