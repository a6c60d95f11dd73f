package com.mirenia.android.tutorial;

import android.net.Uri;
import android.view.View;

import com.mirenia.android.R;

/**
 * Runs after the intro text fades in. It loads the tutorial video from the app's resources, fades
 * the background, video and progress views in after a 1500 ms delay, and hands off to
 * EditTutorialPlayStage when the video's fade ends.
 */
class EditTutorialVideoStage implements Runnable {
	final OnScreenTutorialEditView editView;
	
	EditTutorialVideoStage(OnScreenTutorialEditView editView) {
	    this.editView = editView;
	}
	
	public void run() {
		// The video is addressed by an android.resource URI built from the package name and a
		// numeric resource id.
		Uri video = Uri.parse("android.resource://" + editView.getPackageName()
				+ "/2131099652");
		editView.tutorialVideo.setVideoURI(video);

		editView
				.findViewById(R.id.on_screen_tutorial_background)
				.animate()
				.alpha(1.0f)
				.setDuration(500)
				.setStartDelay(1500)
				.setListener(null).start();

		// Views are made visible first so their alpha fades can show; all of these fades share the
		// same 1500 ms delay and 500 ms duration.
		editView.tutorialVideo.setVisibility(View.VISIBLE);
		editView.progressBar.setVisibility(View.VISIBLE);
		editView.progressText.setVisibility(View.VISIBLE);
		editView.progressBar.animate().alpha(1).setDuration(500)
				.setStartDelay(1500).start();
		editView.progressText.animate().alpha(1).setDuration(500)
				.setStartDelay(1500).start();

		editView.tutorialVideo.animate().alpha(1).setDuration(500)
				.setStartDelay(1500).withEndAction(new EditTutorialPlayStage(this)).start();
	}
}
