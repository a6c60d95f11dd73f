package com.mirenia.android.tutorial;

import android.content.Intent;
import android.view.View;

import com.mirenia.android.PlayerViewActivity;

/**
 * Learn more button: turns the tutorial off in the settings, opens PlayerViewActivity with request
 * code 1 and finishes the onboarding activity.
 */
class OnBoardingLearnMoreListener implements View.OnClickListener {
	final OnBoardingLastStage parent;
	
	OnBoardingLearnMoreListener(OnBoardingLastStage parent) {
		this.parent = parent;
	}
	public void onClick(View v) {
		// parent.parent.parent is the OnBoardingFirstStage, which holds the activity.
		parent.parent.parent.tutorial.settingsStore.setShowTutorial(false);
		Intent intent = new Intent(parent.parent.parent.tutorial, PlayerViewActivity.class);
		parent.parent.parent.tutorial
				.startActivityForResult(intent, 1);
		parent.parent.parent.tutorial.finish();
	}
}
