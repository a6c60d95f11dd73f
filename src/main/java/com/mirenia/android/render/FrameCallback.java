/*
 * Single-method hook the renderer calls for each strided frame fed in.
 */
package com.mirenia.android.render;

public interface FrameCallback { void onFrame(); }
