/*
 * Serves a shape's vertex positions, texture coordinates and colors with each value pulled toward
 * 0.5 by a scale factor, which RenderThread sets from its zoom. All three getters write into one
 * shared buffer and return it, so a caller must finish with one result before asking for the next.
 */
package com.mirenia.android.render;

import com.mirenia.android.render.gl.ShapeVertices;
import com.mirenia.android.render.gl.ShapeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScaledVertices extends ShapeVertices {

  private float scale = 1.0f;
  private FloatBuffer scaledBuffer;

  private boolean dirtyTexCoords = true;

  private boolean dirtyColors = true;

  private boolean dirtyPositions = true;

  public ScaledVertices(ShapeType type) {
    super(type);
  }

  /**
   * Accepts 0 to 1 inclusive: 1 leaves values unchanged and 0 collapses every value to 0.5.
   */
  public void setScale(float scale) {
    if (scale < 0.0f || scale > 1.0f) {
      throw new RuntimeException("invalid scale " + scale);
    }
    this.scale = scale;

    dirtyTexCoords = true;
    dirtyColors = true;
    dirtyPositions = true;
  }

  @Override
  public FloatBuffer getPositions() {
    return dirtyPositions ? scaleBuffer(super.getPositions()) : scaledBuffer;
  }

  @Override
  public FloatBuffer getTexCoords() {
    return dirtyTexCoords ? scaleBuffer(super.getTexCoords()) : scaledBuffer;
  }

  @Override
  public FloatBuffer getColors() {
    return dirtyColors ? scaleBuffer(super.getColors()) : scaledBuffer;
  }

  // Scales every value around the 0.5 center into a shared direct buffer.
  private FloatBuffer scaleBuffer(FloatBuffer floatBuffer) {
    // The output is sized from the first input and reused, so a later input with more values would
    // overrun it. Absolute get and put leave both positions alone. With scale 0.5, 0 becomes 0.25
    // and 1 becomes 0.75.
    final int count = floatBuffer.capacity();

    if (scaledBuffer == null) {
      ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * count);
      byteBuffer.order(ByteOrder.nativeOrder());
      scaledBuffer = byteBuffer.asFloatBuffer();
    }

    for (int i = 0; i < count; i++) {
      scaledBuffer.put(i, (floatBuffer.get(i) - 0.5f) * scale + 0.5f);
    }

    return scaledBuffer;
  }
}
