package com.mirenia.android.tutorial;

/**
 * Final onboarding step: it marks the tutorial ready, fades in the heading, texts, backgrounds and
 * buttons with staggered delays, and attaches the two button listeners.
 */
class OnBoardingLastStage implements Runnable {
	final OnBoardingSecondStage parent;
	
	OnBoardingLastStage(OnBoardingSecondStage parent) {
		this.parent = parent;
	}
	public void run() {
		// Set before the fades begin, so Back is accepted during this stage's animations.
		parent.parent.tutorial.tutorialReady = true;
		parent.parent.heading.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						100)
				.start();
		parent.parent.contrastText
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						300)
				.start();
		parent.parent.plainBkgText
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						400)
				.start();
		// Buttons start after a 1000 ms delay, once the texts (100 to 400 ms) and backgrounds (200
		// to 500 ms) have begun fading.
		parent.parent.startButton
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						1000)
				.start();
		parent.parent.learnMoreButton
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						1000)
				.start();

		parent.parent.contrastBackground
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						500)
				.start();
		parent.parent.plainBackground
				.animate()
				.alpha(1f)
				.setDuration(
						1000)
				.setStartDelay(
						200)
				.start();

		// Listeners are attached at once, while the buttons are still transparent, so taps during
		// their fade-in already act.
		parent.parent.startButton
				.setOnClickListener(new OnBoardingStartListener(this));
		parent.parent.learnMoreButton
				.setOnClickListener(new OnBoardingLearnMoreListener(this));
	}
}
