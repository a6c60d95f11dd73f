/*
 * Callback told whether something has become visible or hidden.
 */
package com.mirenia.android;

interface VisibilityListener {

    public abstract void onVisibilityChanged(boolean visible);
}
