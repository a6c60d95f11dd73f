package com.mirenia.android.tutorial;

import android.content.Intent;
import android.view.View;

import com.mirenia.android.PlayerViewActivity;

/**
 * Learn more button: stores the seen flag before leaving, so either button stops the tutorial
 * showing again.
 */
class OnBoardingTutorial$1$1$1$2 implements View.OnClickListener {
	final OnBoardingTutorial$1$1$1 parent;
	
	OnBoardingTutorial$1$1$1$2(OnBoardingTutorial$1$1$1 parent) {
		this.parent = parent;
	}
	public void onClick(View v) {
		parent.parent.parent.tutorial.settingsStore.setShowTutorial(false);
		// Opens PlayerViewActivity with request code 1, then finishes this activity.
		Intent intent = new Intent(parent.parent.parent.tutorial, PlayerViewActivity.class);
		parent.parent.parent.tutorial
				.startActivityForResult(intent, 1);
		parent.parent.parent.tutorial.finish();
	}
}
