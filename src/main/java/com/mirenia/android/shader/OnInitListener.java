package com.mirenia.android.shader;

/**
 * Told once that a LookupFilter has been initialized.
 */
public interface OnInitListener {
  void onInitialized();
}
