package com.mirenia.android.tutorial;

/**
 * End action of the background fade; it closes the activity.
 */
class OnScreenTutorialEditView$5 implements Runnable {
	final OnScreenTutorialEditView editView;
	
	OnScreenTutorialEditView$5(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}
	
	public void run() {
		editView.finish();
	}
}
