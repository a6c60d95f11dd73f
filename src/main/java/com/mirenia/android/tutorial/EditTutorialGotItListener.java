package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Set on the got-it text; a tap starts hideTutorial, which fades the tutorial views out and then
 * finishes.
 */
class EditTutorialGotItListener implements View.OnClickListener {
	final OnScreenTutorialEditView editView;

	EditTutorialGotItListener(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}

	public void onClick(View v) {
		editView.hideTutorial();
	}
}
