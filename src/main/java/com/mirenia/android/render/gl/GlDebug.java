package com.mirenia.android.render.gl;

import android.opengl.GLES20;

/**
 * GL error checks.
 */
public final class GlDebug {

  private GlDebug() {
  }

  /**
   * Throws when GL has recorded an error since the last check, naming the operation.
   */
  public static void checkGlError(String op) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
    }
  }
}
