/*
 * Runnable that dismisses the given RotateTextToast, passing true.
 */
package com.mirenia.android.ui;

class HideTask implements Runnable {
	
	final RotateTextToast toast;

	HideTask(RotateTextToast toast) {
		this.toast = toast;
	}

	@Override
	public void run() {
		toast.dismiss(true);
	}
}
