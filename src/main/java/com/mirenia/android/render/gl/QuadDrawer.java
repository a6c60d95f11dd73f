package com.mirenia.android.render.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture on a quad of a given size, centre and rotation, in the pixel space of the
 * projection. The quad is the unit square of its ShapeVertices; only their texture coordinates
 * are read on each draw, so a zoom done by ScaledVertices crops the texture.
 */
public class QuadDrawer {

  /**
   * The vertex shader of every program the drawer uses.
   */
  public static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n" +
      "uniform mat4 uTexMatrix;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec4 aTexCoord;\n" +
      "varying vec2 vTexCoord;\n" +
      "void main() {\n" +
      "  gl_Position = uMVPMatrix * aPosition;\n" +
      "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
      "}\n";

  /**
   * Shows an external (camera) texture unchanged.
   */
  public static final String EXTERNAL_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTexCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
      "}\n";

  private final ShapeVertices vertices;
  private final FloatBuffer positions;

  private float width;
  private float height;
  private float centerX;
  private float centerY;
  private float rotation;
  private int textureId;

  private int plainProgram;

  private final float[] model = new float[16];
  private final float[] mvp = new float[16];
  private final float[] texMatrix = new float[16];

  public QuadDrawer(ShapeVertices vertices) {
    this.vertices = vertices;
    // ScaledVertices hands out one shared buffer, so the positions are copied once, unscaled.
    FloatBuffer source = vertices.getPositions();
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * source.capacity());
    byteBuffer.order(ByteOrder.nativeOrder());
    positions = byteBuffer.asFloatBuffer();
    for (int i = 0; i < source.capacity(); i++) {
      positions.put(i, source.get(i));
    }
  }

  /**
   * Size before rotation, in projection units.
   */
  public void setSize(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public void setPosition(float centerX, float centerY) {
    this.centerX = centerX;
    this.centerY = centerY;
  }

  /**
   * Counter-clockwise, in degrees.
   */
  public void setRotation(float degrees) {
    this.rotation = degrees;
  }

  /**
   * The texture bound on draw, with the target of the GlTexture given there.
   */
  public void setTextureId(int textureId) {
    this.textureId = textureId;
  }

  /**
   * Draws with the program of the texture, or the plain external one. The camera image comes
   * upside down in texture space and is flipped back; mirror flips it left to right on screen.
   * Scale mode 1 (square) crops the long side to 3/4, the other modes show the whole image.
   */
  public void draw(GlTexture texture, float[] projection, boolean mirror, int scaleMode) {
    int program = texture.useProgram();
    if (program == 0) {
      if (plainProgram == 0) {
        plainProgram = createProgram(EXTERNAL_FRAGMENT_SHADER);
      }
      program = plainProgram;
      GLES20.glUseProgram(program);
    }
    GlDebug.checkGlError("glUseProgram");

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(texture.getTarget(), textureId);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);

    Matrix.setIdentityM(model, 0);
    Matrix.translateM(model, 0, centerX, centerY, 0f);
    Matrix.rotateM(model, 0, rotation, 0f, 0f, 1f);
    Matrix.scaleM(model, 0, width, height, 1f);
    Matrix.translateM(model, 0, -0.5f, -0.5f, 0f);
    Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false,
                              mvp, 0);

    // The quad is turned a quarter, so left to right on screen is the texture's t axis.
    float crop = (scaleMode == 1) ? 0.75f : 1f;
    Matrix.setIdentityM(texMatrix, 0);
    Matrix.translateM(texMatrix, 0, 0.5f, 0.5f, 0f);
    Matrix.scaleM(texMatrix, 0, crop, mirror ? 1f : -1f, 1f);
    Matrix.translateM(texMatrix, 0, -0.5f, -0.5f, 0f);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
                              texMatrix, 0);

    int positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
    GLES20.glEnableVertexAttribArray(positionLocation);
    GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positions);

    int texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
    GLES20.glEnableVertexAttribArray(texCoordLocation);
    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8,
                                 vertices.getTexCoords());
    GlDebug.checkGlError("glVertexAttribPointer");

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.getVertexCount());
    GlDebug.checkGlError("glDrawArrays");

    GLES20.glDisableVertexAttribArray(positionLocation);
    GLES20.glDisableVertexAttribArray(texCoordLocation);
    GLES20.glBindTexture(texture.getTarget(), 0);
    GLES20.glUseProgram(0);
  }

  /**
   * Links VERTEX_SHADER with the given fragment shader in the current context.
   */
  public static int createProgram(String fragmentShader) {
    int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
    int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

    int program = GLES20.glCreateProgram();
    GlDebug.checkGlError("glCreateProgram");
    GLES20.glAttachShader(program, vertex);
    GLES20.glAttachShader(program, fragment);
    GLES20.glLinkProgram(program);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] != GLES20.GL_TRUE) {
      String log = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new RuntimeException("could not link program: " + log);
    }
    // Only flagged for deletion; they go with the program.
    GLES20.glDeleteShader(vertex);
    GLES20.glDeleteShader(fragment);
    return program;
  }

  private static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GlDebug.checkGlError("glCreateShader type=" + type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      String log = GLES20.glGetShaderInfoLog(shader);
      GLES20.glDeleteShader(shader);
      throw new RuntimeException("could not compile shader " + type + ": " + log);
    }
    return shader;
  }
}
