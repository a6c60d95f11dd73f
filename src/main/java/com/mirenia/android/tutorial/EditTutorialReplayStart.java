package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Hides both end-of-video controls with GONE, restarts the video, then calls slideIn so that a new
 * progress poller sees it playing.
 */
class EditTutorialReplayStart implements Runnable {
	final EditTutorialReplayListener parent;
	
	EditTutorialReplayStart(EditTutorialReplayListener parent) {
	    this.parent = parent;
	}
	public void run() {
		parent.editView.gotItTextView.setVisibility(View.GONE);
		parent.editView.replayButton.setVisibility(View.GONE);
		parent.editView.tutorialVideo.start();
		parent.editView.slideIn();
	}
}
