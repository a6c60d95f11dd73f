package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Listener returned for the base got-it button; its click does nothing.
 */
class OnScreenTutorialEditView$6 implements View.OnClickListener {
	final OnScreenTutorialEditView editView;

	OnScreenTutorialEditView$6(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}

	public void onClick(View v) {
		
	}
}
