package com.mirenia.android.shader;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.mirenia.android.render.gl.GlTexture;
import com.mirenia.android.render.gl.QuadDrawer;

import java.nio.ByteBuffer;

/**
 * A preview filter: the external texture the camera SurfaceTexture is attached to, drawn with
 * the filter's own fragment shader. Built on any thread; GL work happens on the render thread
 * when the filter is drawn. Data fed from other threads is copied and used on the next draw.
 */
public abstract class LookupFilter extends GlTexture {

  private OnInitListener listener;
  private volatile boolean initialized;
  private int program;

  private int frameWidth;

  protected LookupFilter() {
    super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
  }

  /**
   * The drawable id of the filter's icon.
   */
  public abstract int getIconResource();

  /**
   * A fragment shader for QuadDrawer.VERTEX_SHADER, sampling the camera from the
   * samplerExternalOES sTexture at vTexCoord.
   */
  protected abstract String getFragmentShader();

  /**
   * Binds the inputs the fragment shader has beside sTexture. The program is current.
   */
  protected void bindInputs(int program) {
  }

  /**
   * Clears what the filter was fed. Called by init, on any thread.
   */
  protected void onInit() {
  }

  /**
   * Resets the filter and marks it initialized. The listener, if any, is told now and dropped.
   */
  public void init() {
    onInit();
    OnInitListener toNotify;
    synchronized (this) {
      initialized = true;
      toNotify = listener;
      listener = null;
    }
    if (toNotify != null) {
      toNotify.onInitialized();
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * The listener fires once: on the next init, or at once, on the calling thread, when the filter
   * is initialized already. A later call replaces a listener still waiting.
   */
  public void setListener(OnInitListener listener) {
    boolean now;
    synchronized (this) {
      now = initialized;
      this.listener = now ? null : listener;
    }
    if (now && listener != null) {
      listener.onInitialized();
    }
  }

  /**
   * An NV21 preview frame with the given row stride. Only the stride is kept, as the width masks
   * are read at: the image itself reaches the filter through the camera texture.
   */
  public synchronized void feedFrame(ByteBuffer frame, int stride) {
    frameWidth = stride;
  }

  /**
   * Extra data for filters that take any; the filters here take none.
   */
  public void feedBytes(ByteBuffer bytes) {
  }

  /**
   * A mask of one byte per preview pixel, 0 for background and 255 for the object. Ignored by
   * filters that show no mask.
   */
  public void feedMaskBytes(ByteBuffer mask) {
  }

  /**
   * The mask as one float per preview pixel, 0 to 1. Ignored by filters that show no mask.
   */
  public void feedFloats(float[] maskFloats) {
  }

  protected synchronized int getFrameWidth() {
    return frameWidth;
  }

  @Override
  public int useProgram() {
    if (program == 0) {
      program = QuadDrawer.createProgram(getFragmentShader());
    }
    GLES20.glUseProgram(program);
    bindInputs(program);
    return program;
  }

  /**
   * Frees the GL objects; the filter stays initialized and builds them again when next drawn.
   */
  @Override
  public void release() {
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
    super.release();
  }
}
