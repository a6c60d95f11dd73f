package com.mirenia.android.tutorial;

/**
 * End action of the background fade in hideTutorial; it calls the edit tutorial's finish once that
 * fade completes.
 */
class EditTutorialFinishAction implements Runnable {
	final OnScreenTutorialEditView editView;
	
	EditTutorialFinishAction(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}
	
	public void run() {
		editView.finish();
	}
}
