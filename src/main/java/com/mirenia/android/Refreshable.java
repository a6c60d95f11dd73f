/*
 * Single-method contract for objects that can be asked to refresh.
 */
package com.mirenia.android;

public interface Refreshable {
    public void refresh();
}
