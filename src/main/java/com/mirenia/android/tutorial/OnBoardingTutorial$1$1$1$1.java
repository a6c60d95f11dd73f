package com.mirenia.android.tutorial;

import android.view.View;

/**
 * Start button: stores the seen flag, then closes the tutorial.
 */
class OnBoardingTutorial$1$1$1$1 implements View.OnClickListener {
	final OnBoardingTutorial$1$1$1 parent;
	
	OnBoardingTutorial$1$1$1$1(OnBoardingTutorial$1$1$1 parent) {
		this.parent = parent;
	}
	public void onClick(View v) {
		parent.parent.parent.tutorial.settingsStore.setShowTutorial(false);
		parent.parent.parent.tutorial.finish();
	}
}
