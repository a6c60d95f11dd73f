/*
 * Reports a new pair of width and height values.
 */
package com.obmelio.phidias;

public interface SizeCallback {
    public void onSizeChanged(int width, int height);
}
