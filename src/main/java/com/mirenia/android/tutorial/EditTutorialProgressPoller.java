package com.mirenia.android.tutorial;

/**
 * Background loop that posts an EditTutorialProgressUpdate to the UI thread every 200 ms while the
 * video plays, and ends once playback stops.
 */
class EditTutorialProgressPoller implements Runnable {
	final OnScreenTutorialEditView editView;
	
	EditTutorialProgressPoller(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}
	public void run() {
		while (editView.tutorialVideo.isPlaying()) {
			editView.runOnUiThread(new EditTutorialProgressUpdate(this));
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
