package com.mirenia.android.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirenia.android.R;

/**
 * A timed text message shown in the activity's {@link RotateToastsLayout}, turned to the given
 * angle. A {@link HideTask} posted on the layout dismisses it when its time is up.
 */
public class RotateTextToast {

	private static final int FADE_DURATION = 300;

	private final RotateToastsLayout container;
	private final TextView textView;
	private final int duration;
	private final ToastDismissListener listener;
	private final HideTask hideTask;
	private int rotation;
	private boolean showing;

	private RotateTextToast(Activity activity, RotateToastsLayout container, int messageResId,
			int rotation, int durationMillis, ToastDismissListener listener) {
		this.container = container;
		this.rotation = rotation;
		this.duration = durationMillis;
		this.listener = listener;
		this.hideTask = new HideTask(this);

		textView = new TextView(activity);
		textView.setText(messageResId);
		textView.setTextColor(activity.getResources().getColor(R.color.toast_text));
		textView.setBackgroundColor(activity.getResources().getColor(R.color.toast_background));
		textView.setGravity(Gravity.CENTER);
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Returns null when the activity shows no {@link RotateToastsLayout} (id notifications_container).
	 */
	public static RotateTextToast create(Activity activity, int messageResId, int rotation,
			int durationMillis, ToastDismissListener listener) {
		View container = activity.findViewById(R.id.notifications_container);
		if (!(container instanceof RotateToastsLayout)) {
			return null;
		}
		return new RotateTextToast(activity, (RotateToastsLayout) container, messageResId,
				rotation, durationMillis, listener);
	}

	/**
	 * Must run on the UI thread. Showing twice has no effect.
	 */
	public void show() {
		if (showing) {
			return;
		}
		showing = true;
		container.setRotation(rotation, false);
		container.addView(textView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		container.postDelayed(hideTask, duration);
	}

	/**
	 * Removes the text at once, also while it is fading out.
	 */
	public void cancel() {
		textView.animate().cancel();
		container.removeView(textView);
		dismiss(false);
	}

	/**
	 * Removes the text, fading it out when animate is set. The listener is told once.
	 */
	public void dismiss(boolean animate) {
		if (!showing) {
			return;
		}
		showing = false;
		container.removeCallbacks(hideTask);
		if (animate) {
			textView.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					container.removeView(textView);
				}
			});
		} else {
			container.removeView(textView);
		}
		if (listener != null) {
			listener.onDismissed(this);
		}
	}

	public void setRotation(int degrees, boolean animate) {
		rotation = degrees;
		if (showing) {
			container.setRotation(degrees, animate);
		}
	}
}
