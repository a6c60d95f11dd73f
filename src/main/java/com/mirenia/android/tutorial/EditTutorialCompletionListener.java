package com.mirenia.android.tutorial;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Runs when the tutorial video finishes playing, showing the replay button and got-it text and
 * fading both in over 500 ms.
 */
class EditTutorialCompletionListener implements MediaPlayer.OnCompletionListener {
	final EditTutorialPlayStage parent;
	
	EditTutorialCompletionListener(EditTutorialPlayStage parent) {
	    this.parent = parent;
	}
	
	public void onCompletion(MediaPlayer mp) {
		// Visibility is set first because an alpha animation does not change it; the replay button
		// stops at 0.7 alpha and the text at full.
		parent.parent.editView.replayButton.setVisibility(View.VISIBLE);
		parent.parent.editView.gotItTextView.setVisibility(View.VISIBLE);
		parent.parent.editView.replayButton.animate().alpha(0.7f).setDuration(500).start();
		parent.parent.editView.gotItTextView.animate().alpha(1).setDuration(500).start();
	}
}
