package com.mirenia.android.tutorial;

/**
 * Second stage: fades the main text and image out together, then starts the last stage.
 */
class OnBoardingTutorial$1$1 implements Runnable {
	final OnBoardingTutorial$1 parent;
	
	OnBoardingTutorial$1$1(OnBoardingTutorial$1 parent) {
		this.parent = parent;
	}
	public void run() {
		parent.mainText.animate().alpha(0f)
				.setDuration(1000)
				.setStartDelay(1000).start();
		// Same delay and duration as mainText, so one end action on the image covers both.
		parent.mainImage
				.animate()
				.alpha(0f)
				.setDuration(1000)
				.setStartDelay(1000)
				.withEndAction(new OnBoardingTutorial$1$1$1(this)).start();
	}
}
