/*
 * A FrameLayout that rotates its first child to a stored angle and, at 90 and 270 degrees, shifts
 * it sideways by an offset derived from the widths. As in RotateDialogsLayout, setRotation only
 * stores the angle and requests a layout. onMeasure then applies the translation, followed by the
 * rotation, either at once or over 250 ms. Children keep their own gravity here.
 */
package com.mirenia.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RotateToastsLayout extends FrameLayout {
	
	private int rotation;
	private boolean animate;

	protected View child;
	private ObjectAnimator rotationAnimator;

	public RotateToastsLayout(Context context) {
		super(context);

		initLayout();
	}
	
	public RotateToastsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout();
	}
	
	public RotateToastsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initLayout();
	}
	
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	
	/**
	 * Set the rotation of the child view.
	 * @param degrees clockwise rotation
	 */
	public void setRotation(int degrees, boolean animate) {
	    // The remainder keeps its sign, so -90 stays -90; the switch in onMeasure maps it to 270.
	    degrees %= 360;
		if (rotation != degrees) {
	        this.animate = animate;
			rotation = degrees;
			requestLayout();
		}
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		if (getChildCount() == 0) {
			this.child = child;
		}
		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
		if (child != null) {
			int width = this.getMeasuredWidth();
			// For example, a layout width of 1000 and a child width of 400 give 400 - 300 = 100,
			// so 90 degrees shifts the child left 100 px and 270 shifts it right 100 px.
			int offset = (int) (((double)width) * 0.4) - (width - child.getMeasuredWidth()) / 2;
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			// Without layout params the child is neither moved nor rotated.
			if (lp != null) {

				// Adding 3600 before the modulo maps angles down to -3600 into 0..359, e.g. -90
				// gives 3510 % 360 = 270. Angles other than the four right angles match no case
				// and keep their last translation, though the rotation is still applied.
				switch(((rotation + 3600) % 360)) {
					case 0:
						child.setTranslationX(0);
						break;
					case 90:
						child.setTranslationX(-offset);
						break;
					case 180:
						child.setTranslationX(0);
						break;
					case 270:
						child.setTranslationX(offset);
						break;
				}
				if (animate) {
		            cancelAnimation();
		            // Starts from the child's current angle, so an interrupted animation resumes
		            // from wherever it stopped.
		            rotationAnimator = ObjectAnimator.ofFloat(child, "rotation", new float[] {child.getRotation(), rotation});
		            rotationAnimator.setDuration(250);
		            rotationAnimator.start();
				} else {
					child.setRotation(rotation);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancelAnimation();
	}
	
	private void initLayout() {
		setBackgroundResource(android.R.color.transparent);
		animate = false;
	}
	
	/**
	 * A finished animator stays referenced; the field is only cleared when a run is cancelled
	 * midway.
	 */
	private void cancelAnimation() {
		if (rotationAnimator != null && rotationAnimator.isRunning()) {
			rotationAnimator.cancel();
			rotationAnimator = null;
		}
	}
	
}
