/*
 * Masks arrive from other threads and are copied into a byte array under this object's lock.
 * bindInputs, on the render thread, uploads that array as a one-channel texture, but only after a
 * change. The shader scales each camera colour by mix(0.3, 1, mask). init clears the mask, and
 * release drops the texture; both set maskChanged, so the next draw uploads again.
 */
package com.mirenia.android.shader;

import android.opengl.GLES20;

import com.mirenia.android.R;
import com.mirenia.android.render.gl.GlTexture;

import java.nio.ByteBuffer;

/**
 * The background-removal preview: the camera image with the background darkened by the last mask
 * fed. Until a mask arrives after init, nothing is darkened.
 */
public class ShadowMaskFilter extends LookupFilter {

  /**
   * Luminance puts the mask byte in the red channel. A mask value of 128 gives about 0.50, so the
   * scale is 0.3 + 0.7 × 0.50 ≈ 0.65.
   */
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTexCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "uniform sampler2D sMask;\n" +
      "uniform float uBackground;\n" +
      "void main() {\n" +
      "  vec4 color = texture2D(sTexture, vTexCoord);\n" +
      "  float object = texture2D(sMask, vTexCoord).r;\n" +
      "  gl_FragColor = vec4(color.rgb * mix(uBackground, 1.0, object), color.a);\n" +
      "}\n";

  /** Brightness left in the background. */
  private static final float BACKGROUND_LEVEL = 0.3f;

  /**
   * Bound on texture unit 1; it is created by the first bindInputs, inside the render thread's
   * context.
   */
  private final GlTexture maskTexture = new GlTexture(GLES20.GL_TEXTURE_2D);

  // Guarded by this. A null mask means none: the texture then holds one object pixel.
  private byte[] mask;
  private int maskWidth;
  private int maskHeight;
  /**
   * Starts true, so the first draw uploads the one-pixel placeholder.
   */
  private boolean maskChanged = true;

  @Override
  public int getIconResource() {
    return R.drawable.filter_icon_shadow_mask;
  }

  @Override
  protected String getFragmentShader() {
    return FRAGMENT_SHADER;
  }

  @Override
  protected synchronized void onInit() {
    mask = null;
    maskChanged = true;
  }

  /**
   * Rows are as wide as the last preview frame fed; a mask that comes before any frame is dropped.
   */
  @Override
  public void feedMaskBytes(ByteBuffer bytes) {
    int width = getFrameWidth();
    // A stride of 640 with 307200 bytes gives 480 rows. A width of 0, or less than one row, gives
    // 0; bytes after the last full row are ignored.
    int height = (width > 0) ? bytes.capacity() / width : 0;
    if (height == 0) {
      return;
    }
    synchronized (this) {
      // The array is reused while the size holds, so steady feeding does not allocate on every
      // frame.
      if (mask == null || mask.length != width * height) {
        mask = new byte[width * height];
      }
      // The duplicate leaves the caller's position alone, and the rewind reads from the start.
      ByteBuffer source = bytes.duplicate();
      source.rewind();
      source.get(mask, 0, mask.length);
      maskWidth = width;
      maskHeight = height;
      maskChanged = true;
    }
  }

  @Override
  public void feedFloats(float[] maskFloats) {
    byte[] bytes = new byte[maskFloats.length];
    for (int i = 0; i < bytes.length; i++) {
      float value = Math.max(0f, Math.min(1f, maskFloats[i]));
      // 0.5 becomes 127.5, which rounds to 128; the byte cast wraps 255 to -1, which GL reads back
      // as unsigned 255.
      bytes[i] = (byte) Math.round(value * 255f);
    }
    feedMaskBytes(ByteBuffer.wrap(bytes));
  }

  @Override
  protected void bindInputs(int program) {
    // Unit 0 holds the camera texture, so the mask uses unit 1.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture.getTextureId());
    // The upload runs under the lock, so a feed cannot resize or rewrite the array during it.
    synchronized (this) {
      if (maskChanged) {
        // One-byte rows may have any width, so the 4-byte default row alignment would skew them.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (mask == null) {
          GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0,
                              GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                              ByteBuffer.wrap(new byte[] {(byte) 255}));
        } else {
          GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, maskWidth,
                              maskHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                              ByteBuffer.wrap(mask));
        }
        maskChanged = false;
      }
    }
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sMask"), 1);
    GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBackground"), BACKGROUND_LEVEL);
    // Leaves unit 0 active for the camera texture that the drawer binds next.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }

  @Override
  public void release() {
    maskTexture.release();
    synchronized (this) {
      // The next texture starts empty, so the kept mask, or the placeholder, is uploaded again on
      // the next draw.
      maskChanged = true;
    }
    super.release();
  }
}
