package com.mirenia.android.tutorial;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * First step of the onboarding animation chain, run once the splash title has faded. It holds the
 * activity and all the views that the later stages animate, and OnBoardingSecondStage and
 * OnBoardingLastStage reach them through parent references. run fades in the main text and image
 * over one second, and the image's end action starts the second stage.
 */
class OnBoardingFirstStage implements Runnable {

	final TextView mainText;
	final ImageView mainImage;
	final TextView heading;
	final TextView contrastText;
	final TextView plainBkgText;
	final TextView startButton;
	final TextView learnMoreButton;
	final ImageView contrastBackground;
	final ImageView plainBackground;
	
	/**
	 * Later stages set its tutorialReady flag and use its settingsStore.
	 */
	final OnBoardingTutorial tutorial;
	
	OnBoardingFirstStage(
			OnBoardingTutorial tutorial,
			TextView mainText,
			ImageView mainImage,
			TextView heading,
			TextView contrastText,
			TextView plainBkgText,
			TextView startButton,
			TextView learnMoreButton,
			ImageView contrastBackground,
			ImageView plainBackground) {
			this.tutorial = tutorial;
			this.mainText = mainText;
			this.mainImage = mainImage;
			this.heading = heading;
			this.contrastText = contrastText;
			this.plainBkgText = plainBkgText;
			this.startButton = startButton;
			this.learnMoreButton = learnMoreButton;
			this.contrastBackground = contrastBackground;
			this.plainBackground = plainBackground;
	}
	
	public void run() {		
		mainText.animate().alpha(1.0f).setDuration(1000)
				.setStartDelay(100).start();
		// Only the image fade carries the end action; the text fade has the same timing, so it
		// finishes with it.
		mainImage.animate().alpha(1.0f).setDuration(1000)
				.setStartDelay(100)
				.withEndAction(new OnBoardingSecondStage(this)).start();
	}
	
}
