package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Start button: records that the tutorial should not show again and closes the onboarding
 * activity.
 */
class OnBoardingStartListener implements View.OnClickListener {
	final OnBoardingLastStage parent;
	
	OnBoardingStartListener(OnBoardingLastStage parent) {
		this.parent = parent;
	}
	public void onClick(View v) {
		parent.parent.parent.tutorial.settingsStore.setShowTutorial(false);
		parent.parent.parent.tutorial.finish();
	}
}
