package com.mirenia.android.render.gl;

import android.opengl.GLES20;

/**
 * One GL texture of a given target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES). The texture is
 * created on the first getTextureId, so the object may be built without a current context.
 */
public class GlTexture {

  private final int target;
  private int textureId;

  public GlTexture(int target) {
    this.target = target;
  }

  public int getTarget() {
    return target;
  }

  /**
   * Creates the texture in the current context when there is none yet.
   */
  public int getTextureId() {
    if (textureId == 0) {
      int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      GlDebug.checkGlError("glGenTextures");
      GLES20.glBindTexture(target, textures[0]);
      GlDebug.checkGlError("glBindTexture " + textures[0]);
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GlDebug.checkGlError("glTexParameter");
      textureId = textures[0];
    }
    return textureId;
  }

  /**
   * Deletes the texture and creates a new one in its place.
   */
  public void recreate() {
    release();
    getTextureId();
  }

  /**
   * Deletes the texture, if any. Safe to call twice; the next getTextureId creates a new one.
   */
  public void release() {
    if (textureId != 0) {
      GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
      textureId = 0;
    }
  }

  /**
   * Makes current the program that draws this texture, with its extra inputs bound, and returns
   * it. A plain texture has no program of its own and returns 0, so the drawer uses its own.
   */
  public int useProgram() {
    return 0;
  }
}
