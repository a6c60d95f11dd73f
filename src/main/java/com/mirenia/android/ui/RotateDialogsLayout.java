/*
 * A FrameLayout that centers every added child and rotates the first one to a stored angle. The
 * angle is applied during measurement, either at once or as a 250 ms animation. setRotation only
 * records the angle and requests a layout, and onMeasure does the work. Every ACTION_DOWN touch on
 * the layout runs each Action held in the dialogs list before normal touch handling.
 */
package com.mirenia.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mirenia.android.ui.callback.Action;

import java.util.LinkedList;
import java.util.List;

/**
 * A compound layout which keeps its first child rotated by the set angle.
 */
public class RotateDialogsLayout extends FrameLayout {
	
	/**
	 * Raw list of Action callbacks, created empty in initLayout and iterated with an unchecked
	 * cast in onTouchEvent.
	 */
	private List dialogs;
	private int rotation;
	/**
	 * Whether onMeasure animates. It keeps its value until setRotation changes the angle again, so
	 * later measure passes start a new 250 ms animator, which from an angle already reached moves
	 * nothing.
	 */
	private boolean animate;

	protected View child;
	private ObjectAnimator rotationAnimator;

	public RotateDialogsLayout(Context context) {
		super(context);

		initLayout();
	}
	
	public RotateDialogsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout();
	}
	
	public RotateDialogsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initLayout();
	}
	
	/**
	 * Returning false lets children show their pressed state at once instead of after a tap delay.
	 */
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	
	/**
	 * Set the rotation of the child view.
	 * @param degrees clockwise rotation
	 */
	public void setRotation(int degrees, boolean animate) {
	    // Java's remainder keeps the sign, so 450 becomes 90 but -90 stays -90, which counts as a
	    // different value from 270 here.
	    degrees %= 360;
		if (rotation != degrees) {
	        this.animate = animate;
			rotation = degrees;
			// Only a change of angle triggers layout; setting the same angle again, even with a
			// different animate flag, is ignored.
			requestLayout();
		}
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		// Only the first child added is rotated; later children are centered but keep their
		// rotation.
		if (getChildCount() == 0) {
			this.child = child;
		}
		// Ensure that the items are centered
		((android.widget.FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
		// The cast above requires FrameLayout.LayoutParams or a subclass; any other params type
		// throws ClassCastException.
		super.addView(child, index, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Each Action runs on the down event, and the event then still goes to FrameLayout,
            // whose result is returned.
            for(Action a : (List<Action>) this.dialogs)
            {
                a.run();
            }
        }
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (child != null) {
			if (animate) {
	            cancelAnimation();
	            // Animates from the child's current rotation, which may be partway through a
	            // cancelled animation, so a quick second change continues from where the first
	            // stopped.
	            rotationAnimator = ObjectAnimator.ofFloat(child, "rotation", new float[] {child.getRotation(), rotation});
	            rotationAnimator.setDuration(250);
	            rotationAnimator.start();
			} else {
    		    child.setRotation(rotation);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops any rotation still running when the layout leaves the window.
		cancelAnimation();
	}
	
	private void initLayout() {
		setBackgroundResource(android.R.color.transparent);
		dialogs = new LinkedList();
		animate = false;
	}
	
	/**
	 * A finished animator stays referenced; the field is only cleared when a run is cancelled
	 * midway.
	 */
	private void cancelAnimation() {
		// Cancel any ongoing animation
		if (rotationAnimator != null && rotationAnimator.isRunning()) {
			rotationAnimator.cancel();
			rotationAnimator = null;
		}
	}
	
	
}
