package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Returned by the edit tutorial's createGotItListener, so clicks routed to it are dropped.
 */
class EditTutorialIgnoredClickListener implements View.OnClickListener {
	final OnScreenTutorialEditView editView;

	EditTutorialIgnoredClickListener(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}

	public void onClick(View v) {
		
	}
}
