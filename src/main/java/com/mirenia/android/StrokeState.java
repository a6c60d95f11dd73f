/*
 * Holds the state of one stroke for a DrawingView: its path, color, start point and last point.
 */
package com.mirenia.android;

import android.graphics.Path;

class StrokeState {
    final DrawingView view;
    Path path;
    int color;
    float lastX;
    float lastY;
    float startX;
    float startY;
    StrokeState(DrawingView view) {
        this.view = view;
    }
}
