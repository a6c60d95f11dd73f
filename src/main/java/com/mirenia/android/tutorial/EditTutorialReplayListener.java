package com.mirenia.android.tutorial;

import android.view.View;

/**
 * On a replay tap, fades out the got-it text and the replay button over 500 ms, then restarts the
 * video through EditTutorialReplayStart once the button's fade ends.
 */
class EditTutorialReplayListener implements View.OnClickListener {
	final OnScreenTutorialEditView editView;
	
	EditTutorialReplayListener(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}
	public void onClick(View v) {
		editView.gotItTextView.animate().setDuration(500).alpha(0).start();
		editView.replayButton.animate().setDuration(500).alpha(0).withEndAction(new EditTutorialReplayStart(this))
				.start();
	}
}
