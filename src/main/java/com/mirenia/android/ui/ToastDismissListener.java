package com.mirenia.android.ui;

/**
 * Told once when a {@link RotateTextToast} leaves the screen, whether it timed out or was
 * cancelled.
 */
public interface ToastDismissListener {
	void onDismissed(RotateTextToast toast);
}
