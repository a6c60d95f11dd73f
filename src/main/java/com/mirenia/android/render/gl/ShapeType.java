package com.mirenia.android.render.gl;

/**
 * Shapes ShapeVertices can describe.
 */
public enum ShapeType {
  RECTANGLE
}
