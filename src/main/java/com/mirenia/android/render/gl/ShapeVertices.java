package com.mirenia.android.render.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Vertex data of a shape in the unit square, drawn as a triangle strip: two position and two
 * texture coordinates per vertex, and four colour values (RGBA, white).
 */
public class ShapeVertices {

  private static final float[] RECTANGLE_COORDS = {
      0.0f, 0.0f,
      1.0f, 0.0f,
      0.0f, 1.0f,
      1.0f, 1.0f
  };

  private final ShapeType type;
  private final FloatBuffer positions;
  private final FloatBuffer texCoords;
  private final FloatBuffer colors;

  public ShapeVertices(ShapeType type) {
    // RECTANGLE is the only shape.
    this.type = type;
    positions = createBuffer(RECTANGLE_COORDS);
    texCoords = createBuffer(RECTANGLE_COORDS);
    float[] white = new float[4 * getVertexCount()];
    Arrays.fill(white, 1.0f);
    colors = createBuffer(white);
  }

  public ShapeType getType() {
    return type;
  }

  public int getVertexCount() {
    return RECTANGLE_COORDS.length / 2;
  }

  public FloatBuffer getPositions() {
    return positions;
  }

  public FloatBuffer getTexCoords() {
    return texCoords;
  }

  public FloatBuffer getColors() {
    return colors;
  }

  private static FloatBuffer createBuffer(float[] values) {
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * values.length);
    byteBuffer.order(ByteOrder.nativeOrder());
    FloatBuffer buffer = byteBuffer.asFloatBuffer();
    buffer.put(values);
    buffer.position(0);
    return buffer;
  }
}
