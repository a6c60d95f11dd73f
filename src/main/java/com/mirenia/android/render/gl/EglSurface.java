package com.mirenia.android.render.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

/**
 * An EGL window surface over a SurfaceHolder, drawn with the context of its EglCore.
 */
public class EglSurface {

  private final EglCore core;
  private SurfaceHolder holder;
  private EGLSurface eglSurface;
  private final boolean releaseSurface;

  /**
   * When releaseSurface is set, release() also releases the holder's Surface.
   */
  public EglSurface(EglCore core, SurfaceHolder holder, boolean releaseSurface) {
    this.core = core;
    this.holder = holder;
    this.releaseSurface = releaseSurface;
    eglSurface = core.createWindowSurface(holder);
  }

  public void makeCurrent() {
    core.makeCurrent(eglSurface);
  }

  /**
   * Returns false when EGL could not post the frame, for example after the window went away.
   */
  public boolean swapBuffers() {
    return core.swapBuffers(eglSurface);
  }

  public int getWidth() {
    return core.querySurface(eglSurface, EGL14.EGL_WIDTH);
  }

  public int getHeight() {
    return core.querySurface(eglSurface, EGL14.EGL_HEIGHT);
  }

  public void release() {
    if (eglSurface != null) {
      core.releaseSurface(eglSurface);
      eglSurface = null;
    }
    if (releaseSurface && holder != null) {
      holder.getSurface().release();
    }
    holder = null;
  }
}
