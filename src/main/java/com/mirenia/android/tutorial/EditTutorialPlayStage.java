package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Runs after the video view has faded in: it hides the intro text, starts the video, registers the
 * completion listener and starts progress polling through slideIn.
 */
class EditTutorialPlayStage implements Runnable {
	final EditTutorialVideoStage parent;
	
	EditTutorialPlayStage(EditTutorialVideoStage parent) {
	    this.parent = parent;
	}
	public void run() {
		parent.editView.text.animate().setDuration(500).alpha(0).withEndAction(null).start();
		parent.editView.text.setVisibility(View.INVISIBLE);
		
		// The video starts before slideIn because the poller thread stops as soon as isPlaying is
		// false.
		parent.editView.tutorialVideo.start();
		parent.editView.tutorialVideo.setOnCompletionListener(new EditTutorialCompletionListener(this));
		parent.editView.slideIn();
	}
}
