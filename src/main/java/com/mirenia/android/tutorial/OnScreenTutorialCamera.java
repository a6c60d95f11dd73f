/*
 * Camera screen tutorial built on TutorialActivity. It sets styled instruction text and places the
 * pointer image above a reveal circle whose center comes from the launching intent. On dismissal
 * it fades the text and image and conceals the circle, and when the got-it button's fade ends,
 * CameraTutorialSlideOutListener calls slideOut.
 */
package com.mirenia.android.tutorial;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;

import com.mirenia.android.R;
import com.mirenia.android.utils.ViewClickForwarder;

public class OnScreenTutorialCamera extends TutorialActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View gotItButtonView = findViewById(R.id.on_screen_tutorial_got_it_button);
		View backgroundView = findViewById(R.id.on_screen_tutorial_background);
		
		// Taps on the background are forwarded to the got-it button view.
		if(backgroundView!=null && gotItButton!=null)
			backgroundView.setOnClickListener(new ViewClickForwarder(gotItButtonView));
		
		slideIn();
		
		// Missing center_x or center_y extras fall back to getCenterX and getCenterY, both 0 here.
		int centerX = getIntent().getIntExtra("center_x", getCenterX());
		int centerY = getIntent().getIntExtra("center_y", getCenterY());
		
		// The image's left edge sits 30% of its width left of the center, and its bottom sits one
		// reveal radius above it; a 100 px wide image at center_x 500 gets x 470.
		image.setX(centerX - image.getLayoutParams().width * 0.3f);
		image.setY(centerY - getRevealRadius() - image.getLayoutParams().height);
		
	}
	
	protected void slideIn() {
		String text = getResources().getString(R.string.tutorial_work_through_camera_screen_2);
		// The string's own blue tags become bold HTML font tags so that Html.fromHtml can render
		// them.
		text = text.replace("<blue>", "<font color='#56BAED'><b>").replace("</blue>", "</b></font>");
		this.text.setText(Html.fromHtml(text));
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(
				  TypedValue.COMPLEX_UNIT_DIP,
				  dp,
				  getResources().getDisplayMetrics()
				);
	}
	
	@Override
	protected float getRevealRadius() {
		// 45 dp scaled to 80%: on a display with density 2.0 that is 90 px times 0.8, or 72 px.
		return dpToPx(45) * 0.8f;
	}

	@Override
	protected int getCenterY() {
		return 0;
	}

	@Override
	protected int getCenterX() {
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.on_screen_tutorial_camera_view;
	}

	@Override
	protected View.OnClickListener createGotItListener() {
		return new CameraTutorialGotItListener(this);
	}
	
	final void hideTutorial() {
		if(image!=null)
			image.animate().alpha(0).setDuration(500).start();
		text.animate().alpha(0).setDuration(500).start();
		
		// Conceals over the same 500 ms as the fades, around the same center that placed the
		// image.
		animateConceal(500, getIntent().getIntExtra("center_x", getCenterX()),
				getIntent().getIntExtra("center_y", getCenterY()),
				getRevealRadius());
		gotItButton.animate().alpha(0).setDuration(500)
				.setListener(new CameraTutorialSlideOutListener(this)).start();
	}

}
