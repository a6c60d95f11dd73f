/*
 * Activity that plays the onboarding sequence: it looks up its views, fades out the splash title
 * after 1.5 s, and hands the views to a chain of Runnable stages, each started from the previous
 * animation's end action. The last stage sets tutorialReady and wires two buttons that end the
 * activity. Both buttons, and Back once it is allowed, record in AppSettings that the tutorial
 * should not show again.
 */
package com.mirenia.android.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirenia.android.R;
import com.mirenia.android.AppSettings;

public class OnBoardingTutorial extends Activity {

	/**
	 * False until OnBoardingLastStage runs; while it is false, Back is ignored.
	 */
	boolean tutorialReady = false;
	/**
	 * Shared with the stage listeners, which call setShowTutorial(false) on it.
	 */
	AppSettings settingsStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.on_boarding_tutorial);

		// Views are fetched once here and passed down the stage chain.
		final ImageView splashTitle = (ImageView) findViewById(R.id.splash_screen_title);
		final TextView mainText = (TextView) findViewById(R.id.on_boarding_tutorial_main_text);
		final ImageView mainImage = (ImageView) findViewById(R.id.on_boarding_tutorial_main_image);
		final TextView heading = (TextView) findViewById(R.id.on_boarding_tutorial_heading);
		final TextView contrastText = (TextView) findViewById(R.id.on_boarding_tutorial_contrast_text);
		final TextView plainBkgText = (TextView) findViewById(R.id.on_boarding_tutorial_plain_bkg_text);
		final TextView startButton = (TextView) findViewById(R.id.on_boarding_tutorial_start_button);
		final TextView learnMoreButton = (TextView) findViewById(R.id.on_boarding_tutorial_learn_more_button);
		final ImageView contrastBackground = (ImageView) findViewById(R.id.on_boarding_tutorial_image_contrast_background);
		final ImageView plainBackground = (ImageView) findViewById(R.id.on_boarding_tutorial_image_plain_background);

		settingsStore = AppSettings.getInstance(this);

		// Once the splash title has faded out, the tutorial screens are revealed one after another
		splashTitle.animate().alpha(0f).setDuration(1000).setStartDelay(1500)
				.withEndAction(new OnBoardingFirstStage(this, mainText, mainImage, heading, contrastText,
						plainBkgText, startButton, learnMoreButton, contrastBackground, plainBackground)).start();
	}

	@Override
	public void onBackPressed() {
		// Before the last stage begins, Back does nothing, so the animation chain cannot be cut
		// short; after that, Back also turns the tutorial off.
		if (tutorialReady) {
			settingsStore.setShowTutorial(false);
			super.onBackPressed();
		}
	}
}
