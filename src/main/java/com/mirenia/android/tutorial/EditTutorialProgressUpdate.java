package com.mirenia.android.tutorial;

/**
 * Runs on the UI thread and sets the progress bar to the percent played and the label to the
 * seconds remaining.
 */
class EditTutorialProgressUpdate implements Runnable {
	final EditTutorialProgressPoller parent;
	
	EditTutorialProgressUpdate(EditTutorialProgressPoller parent) {
	    this.parent = parent;
	}
	public void run() {
		// Integer math: at 4500 ms of 10000 ms the bar gets 45, and the label shows 0:05 because
		// 5500 / 1000 truncates to 5.
		parent.editView.progressBar.setProgress(parent.editView.tutorialVideo
				.getCurrentPosition()
				* 100
				/ parent.editView.tutorialVideo.getDuration());
		parent.editView.progressText.setText(String.format(
				"0:%02d",
				(parent.editView.tutorialVideo.getDuration() - parent.editView.tutorialVideo
						.getCurrentPosition()) / 1000));
	}
}
