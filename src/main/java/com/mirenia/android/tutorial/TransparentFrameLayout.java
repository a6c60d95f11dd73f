/*
 * FrameLayout whose setters store a forward flag and a touch listener in static fields, so every
 * instance shares the values and the most recent call wins.
 */
package com.mirenia.android.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TransparentFrameLayout extends FrameLayout {
	
	/**
	 * Static, so a setter on any instance changes the value seen by all of them.
	 */
	private static boolean forwardEvent;
	private static View.OnTouchListener internalEventListener;

	/**
	 * The three constructors match FrameLayout's, for creation from code and from XML with or
	 * without a style.
	 */
	public TransparentFrameLayout(Context context) {
		super(context);
	}

	public TransparentFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransparentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setForwardEvent(boolean shouldForwardEvent) {
		forwardEvent = shouldForwardEvent;
	}
	
	public void setInternalEventListener(View.OnTouchListener listener) {
		internalEventListener = listener;
	}
	
}
