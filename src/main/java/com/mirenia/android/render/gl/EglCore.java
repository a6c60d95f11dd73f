/*
 * Sets up EGL14 for one thread: the constructor takes the default display, initializes it, picks
 * the first config that offers 8-bit RGBA and ES2 rendering, and creates an ES2 context,
 * optionally shared. EglSurface then passes its EGLSurface handles to the package-private methods,
 * which run make-current, swap, query and destroy against this display and context. Each EGL
 * failure surfaces as a RuntimeException. release tears down in a fixed order and resets every
 * field, so later calls do no EGL work.
 */
package com.mirenia.android.render.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display with one OpenGL ES 2 context (RGBA 8888). It belongs to the thread that
 * created it; EglSurface makes its window surfaces current on it.
 */
public class EglCore {

  /**
   * Left at EGL_NO_DISPLAY until initialization succeeds; release relies on this to decide whether
   * anything needs tearing down.
   */
  private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
  private EGLContext context = EGL14.EGL_NO_CONTEXT;
  /**
   * createWindowSurface reuses this config, so every window surface matches the context's RGBA8888
   * ES2 format.
   */
  private EGLConfig config;

  /**
   * A null sharedContext creates a context that shares nothing.
   */
  public EglCore(EGLContext sharedContext) {
    if (sharedContext == null) {
      // eglCreateContext takes the EGL_NO_CONTEXT constant, not a Java null, to mean no sharing.
      sharedContext = EGL14.EGL_NO_CONTEXT;
    }

    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (display == EGL14.EGL_NO_DISPLAY) {
      throw new RuntimeException("unable to get EGL14 display");
    }
    int[] version = new int[2];
    // The major version goes to index 0 and the minor to index 1 of one array; neither is read
    // afterwards.
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
      display = EGL14.EGL_NO_DISPLAY;
      throw new RuntimeException("unable to initialize EGL14");
    }

    int[] configAttribs = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // The call can succeed while matching nothing, so the count is checked as well.
    if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) ||
        numConfigs[0] < 1) {
      throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
    }
    config = configs[0];

    // Client version 2 matches the EGL_OPENGL_ES2_BIT requested in the config.
    int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
    // Checked before the null test, so a failure is reported with its EGL code.
    checkEglError("eglCreateContext");
    if (context == null) {
      throw new RuntimeException("null context");
    }
  }

  /**
   * Destroys the context and lets go of the display. Safe to call twice.
   */
  public void release() {
    if (display != EGL14.EGL_NO_DISPLAY) {
      // Unbinds the context before destroying it; if eglMakeCurrent fails, this throws and the
      // later steps do not run.
      makeNothingCurrent();
      EGL14.eglDestroyContext(display, context);
      EGL14.eglReleaseThread();
      EGL14.eglTerminate(display);
    }
    // Runs even when nothing was torn down, so a second call finds EGL_NO_DISPLAY and skips EGL.
    display = EGL14.EGL_NO_DISPLAY;
    context = EGL14.EGL_NO_CONTEXT;
    config = null;
  }

  /**
   * Leaves no surface and no context current on the calling thread.
   */
  public void makeNothingCurrent() {
    if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                              EGL14.EGL_NO_CONTEXT)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  /**
   * The surface may be a Surface, SurfaceHolder, SurfaceView or SurfaceTexture.
   */
  EGLSurface createWindowSurface(Object surface) {
    int[] surfaceAttribs = {EGL14.EGL_NONE};
    EGLSurface eglSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
    checkEglError("eglCreateWindowSurface");
    if (eglSurface == null) {
      throw new RuntimeException("surface was null");
    }
    return eglSurface;
  }

  void makeCurrent(EGLSurface eglSurface) {
    if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  boolean swapBuffers(EGLSurface eglSurface) {
    return EGL14.eglSwapBuffers(display, eglSurface);
  }

  int querySurface(EGLSurface eglSurface, int what) {
    int[] value = new int[1];
    // The query's result is not checked; if it fails, 0 is returned.
    EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
    return value[0];
  }

  void releaseSurface(EGLSurface eglSurface) {
    EGL14.eglDestroySurface(display, eglSurface);
  }

  private static void checkEglError(String op) {
    int error = EGL14.eglGetError();
    if (error != EGL14.EGL_SUCCESS) {
      // For example, error 12291 prints as "eglCreateContext: EGL error: 0x3003".
      throw new RuntimeException(op + ": EGL error: 0x" + Integer.toHexString(error));
    }
  }
}
