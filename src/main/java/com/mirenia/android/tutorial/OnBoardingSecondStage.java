package com.mirenia.android.tutorial;

/**
 * Keeps the main text and image on screen for one second, fades both out over one second, then
 * starts OnBoardingLastStage from the image's end action.
 */
class OnBoardingSecondStage implements Runnable {
	final OnBoardingFirstStage parent;
	
	OnBoardingSecondStage(OnBoardingFirstStage parent) {
		this.parent = parent;
	}
	public void run() {
		parent.mainText.animate().alpha(0f)
				.setDuration(1000)
				.setStartDelay(1000).start();
		parent.mainImage
				.animate()
				.alpha(0f)
				.setDuration(1000)
				.setStartDelay(1000)
				.withEndAction(new OnBoardingLastStage(this)).start();
	}
}
