/*
 * Callback that receives an enabled flag when some state changes.
 */
package com.mirenia.android;

interface StateListener {
    void onStateChanged(boolean enabled);
}
