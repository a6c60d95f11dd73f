/*
 * Checkout screen tutorial that only supplies its layout to TutorialActivity, with a zero reveal
 * radius and its center at (0, 0).
 */
package com.mirenia.android.tutorial;

import com.mirenia.android.R;

public class OnScreenTutorialCheckout extends TutorialActivity {
	
	@Override
	protected int getLayoutId() {
		return R.layout.on_screen_tutorial_checkout_view;
	}

	@Override
	protected float getRevealRadius() {
		return 0;
	}

	@Override
	protected int getCenterY() {
		return 0;
	}

	@Override
	protected int getCenterX() {
		return 0;
	}

}
