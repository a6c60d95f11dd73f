/*
 * Runs a looper thread that owns an EGL context, draws camera frames from a SurfaceTexture onto a
 * window surface through the active lookup filter, and reads frames back into bitmaps. run creates
 * the handler, releases awaitHandlerReady, builds the EGL core and loops; once the looper quits it
 * tears the GL state down on the same thread. initSurface builds the window surface, the camera
 * texture and the SurfaceTexture, then wakes threads blocked in getCameraTexture. Each new camera
 * frame is reported to the handler from onFrameAvailable, and renderFrame latches it and draws it.
 * updateLayout sizes and places the quad for the scale mode, and captureBitmap draws the same quad
 * into an offscreen framebuffer and flips the pixels it reads into a bitmap.
 */
package com.mirenia.android.render;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.mirenia.android.shader.LookupFilter;
import com.mirenia.android.shader.ShadowMaskFilter;
import com.mirenia.android.shader.TextureLookupFilter;
import com.mirenia.android.render.gl.EglCore;
import com.mirenia.android.render.gl.EglSurface;
import com.mirenia.android.render.gl.GlDebug;
import com.mirenia.android.render.gl.GlTexture;
import com.mirenia.android.render.gl.QuadDrawer;
import com.mirenia.android.render.gl.ShapeType;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class RenderThread extends Thread
    implements SurfaceTexture.OnFrameAvailableListener {
  /**
   * Set on this thread inside run; volatile so callers on other threads read the value run stored.
   */
  private volatile RenderHandler handler;
  private final Object handlerLock = new Object();
  /**
   * Guarded by handlerLock; true from when run creates the handler until teardown after the looper
   * quits.
   */
  private boolean handlerReady = false;

  private EglCore currentCore;
  private EglSurface drawingSurface;

  private int screenWidth;
  private int screenHeight;
  private int sourceWidth;
  private int sourceHeight;

  /**
   * Orthographic matrix from surface pixels to clip space, filled by updateViewport.
   */
  private float[] projection = new float[16];

  private final QuadDrawer localDrawer;
  private final ScaledVertices quadVertices =
      new ScaledVertices(ShapeType.RECTANGLE);

  private SurfaceTexture frameInput;

  private final Object surfaceLock = new Object();
  private boolean surfaceReady = false;

  private float orthoScale = 1f;

  private GlTexture cameraTexture;
  private GlTexture workingTexture;
  /**
   * What the drawer samples and frameInput is attached to: the camera texture when no filter is
   * active, otherwise the filter itself.
   */
  private GlTexture activeTexture;

  /**
   * -1 means not created yet; ensureMaskBuffers creates them and releaseGl deletes them and sets
   * -1 again.
   */
  private int framebufferId = -1;
  private int framebufferTexture = -1;
  /**
   * Only on-screen draws are skipped; captures still draw while paused.
   */
  private boolean paused;

  private FrameCallback frameCallback;
  private int scaleMode;
  private boolean resetFilterInNextFrame;

  private ShadowMaskFilter previewShader;
  private TextureLookupFilter defaultShader;
  /**
   * Holds the preview and default filters added by the constructor; releaseGl releases each of
   * them.
   */
  private ArrayList<LookupFilter> shaderList = new ArrayList<>();

  private LookupFilter activeShader = null;
  /**
   * Distance from the surface's y = 0 edge to the quad's edge in scale modes 0 and 1;
   * setCropOffset replaces it.
   */
  private int offsetY;

  public RenderThread(Point size) {
    aspectRatio = (float)size.y / size.x;
    final float value = (float)size.y / size.x;
    boolean rotated = false;
    float factor = value;
    if (value < 1f) {
      rotated = true;
      factor = (1f / value);
    }

    shortSide = rotated ? size.x : size.y;
    longSide = rotated ? size.y : size.x;
    // This is the long side minus the 4:3 length of the short side. For 1080x1920, factor is 16/9,
    // the fraction is (4/9)/(16/9) = 0.25 and offsetY = 1920 * 0.25 = 480, which is 1920 - 1440.
    // It goes negative when the ratio is under 4:3.
    offsetY =
        (int)((rotated ? size.x : size.y) * ((factor - (4f / 3f)) / factor));

    previewShader = new ShadowMaskFilter();
    this.shaderList.add(previewShader);

    defaultShader = new TextureLookupFilter();
    this.shaderList.add(defaultShader);
    this.localDrawer = new QuadDrawer(quadVertices);
  }

  /**
   * Runs init on the calling thread at once; requestFilterReset defers the same call to the next
   * drawFrame.
   */
  public void resetPreviewFilter() {
    previewShader.init();
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new RenderHandler(this);
    // Waiters are released before currentCore is created below, so a returned awaitHandlerReady
    // does not by itself mean the EGL core exists.
    synchronized (handlerLock) {
      handlerReady = true;
      handlerLock.notify();
    }

    currentCore = new EglCore(null);

    // Blocks until this thread's looper quits; quitLooper does that.
    Looper.loop();

    // GL objects are freed while the core is still alive, and the core is released only after.
    releaseGl();
    // Only the constructor fills the list, so getFilters() stays empty after the thread ends.
    shaderList.clear();
    currentCore.release();
    synchronized (handlerLock) {
      handlerReady = false;
    }
  }

  /**
   * Interrupts are swallowed and the wait resumes, so interrupting the caller does not end the
   * wait.
   */
  public void awaitHandlerReady() {
    synchronized (handlerLock) {
      while (!handlerReady) {
        try {
          handlerLock.wait();
        } catch (InterruptedException ignored) {
        }
      }
    }
  }

  /**
   * Waits for initSurface. Once a surface is built this returns at once, until clearSurfaceReady.
   */
  public void awaitSurfaceReady() {
    synchronized (surfaceLock) {
      while (!surfaceReady) {
        try {
          surfaceLock.wait();
        } catch (InterruptedException ignored) {
        }
      }
    }
  }

  /**
   * Called with the destroy message, so a getCameraTexture that follows waits for the next
   * surface's texture and not the released one.
   */
  void clearSurfaceReady() {
    synchronized (surfaceLock) {
      surfaceReady = false;
    }
  }

  /**
   * Looper.myLooper is the calling thread's looper, so this stops the renderer only when called on
   * the render thread; elsewhere it quits that thread's looper, or does nothing if it has none.
   */
  protected void quitLooper() {
    if (Looper.myLooper() != null) {
      Looper.myLooper().quit();
    }
  }

  public RenderHandler getHandler() {
    return handler;
  }

  /**
   * Points activeTexture at the filter, or back at the camera texture for null, then moves
   * frameInput onto that texture id and gives the id to the drawer. Detach and attach act on the
   * GL context current on the calling thread, so this needs initSurface to have run there first.
   * activeShader is kept even when it returns early because no texture exists yet.
   */
  public void setFilter(final LookupFilter shader) {
    activeShader = shader;
    activeTexture = (activeShader == null) ? cameraTexture : activeShader;

    if (activeTexture == null) {
      return;
    }
    // Stays false once the detach has succeeded, so a retry after a failed attach attaches again
    // without a second detach.
    boolean needDetach = true;
    for (int i = 0; i < 4; i++) {
      try {
        int texture = activeTexture.getTextureId();
        if (needDetach) {
          frameInput.detachFromGLContext();
          needDetach = false;
        }
        frameInput.attachToGLContext(texture);
        needDetach = true;

        localDrawer.setTextureId(texture);

        break;
      } catch (RuntimeException e) {
        // Failures on attempts 0 to 2 rebuild the texture and retry, giving four attempts; the
        // fourth failure builds a diagnostic message and throws.
        if (i < 3) {
          activeTexture.recreate();
        } else {
          String errMsg = e.getMessage() + " {" + "thread:" +
                          Thread.currentThread().getName() + "" + "board:" +
                          android.os.Build.BOARD + " " + "device:" +
                          android.os.Build.DEVICE + " " + "product:" +
                          android.os.Build.PRODUCT + " " + "hardware:" +
                          android.os.Build.HARDWARE + " " + "GL_RENDERER:" +
                          GLES20.glGetString(GLES20.GL_RENDERER) + " " +
                          "GL_VENDOR:" +
                          GLES20.glGetString(GLES20.GL_VENDOR) + " " +
                          "GL_VERSION:" +
                          GLES20.glGetString(GLES20.GL_VERSION);

          try {
            // Adds the recent log lines that mention the tag or libEGL; if the log can't be read,
            // only this part is dropped.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();

            final String SEARCH_LIBEGL = "libEGL";
            final String SEARCH_TAG = "ProductCamGL";

            ArrayList<String> logLines = new ArrayList<>();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
              if (line.contains(SEARCH_TAG) || line.contains(SEARCH_LIBEGL)) {
                logLines.add(line);
              }
            }
            bufferedReader.close();
            process.destroy();

            final int MAX_LINES = 25;
            // Keeps the last 25 matches: with 40 matches, start runs from 15 to 39.
            if (logLines.size() > MAX_LINES) {
              for (int start = logLines.size() - MAX_LINES;
                   start < logLines.size(); start++) {
                log.append(logLines.get(start)).append("\n");
              }
            } else {
              for (String logLine : logLines) {
                log.append(logLine).append("\n");
              }
            }

            errMsg += log.toString();
          } catch (IOException ignored) {
          }

          throw new RuntimeException(errMsg, e);
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy, so callers see the clear that run does at the end.
   */
  public ArrayList<LookupFilter> getFilters() {
    return shaderList;
  }

  /**
   * Makes the new window surface current on the calling thread, so every GL object created below
   * belongs to currentCore's context.
   */
  protected void initSurface(SurfaceHolder holder, boolean isPortrait) {
    drawingSurface = new EglSurface(currentCore, holder, false);
    drawingSurface.makeCurrent();

    // External OES texture that receives camera frames; the drawer starts on it, and only
    // setFilter switches to a filter.
    cameraTexture = new GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

    workingTexture = new GlTexture(GLES20.GL_TEXTURE_2D);

    activeTexture = cameraTexture;
    int cameraTarget = cameraTexture.getTextureId();

    frameInput = new SurfaceTexture(cameraTarget);
    localDrawer.setTextureId(cameraTarget);

    Logger.debug(
        "RenderThread", "GL_RENDERER = " + GLES20.glGetString(GLES20.GL_RENDERER));
    Logger.debug(
        "RenderThread", "GL_VENDOR = " + GLES20.glGetString(GLES20.GL_VENDOR));
    Logger.debug(
        "RenderThread", "GL_VERSION = " + GLES20.glGetString(GLES20.GL_VERSION));

    // In portrait the size is left to setSurfaceSize; otherwise the surface's own size is used,
    // and the viewport is skipped while either side is 0.
    if (!isPortrait) {
      screenWidth = drawingSurface.getWidth();
      screenHeight = drawingSurface.getHeight();

      if (screenWidth > 0 && screenHeight > 0) {
        updateViewport();
      }
    }

    frameInput.setOnFrameAvailableListener(this);

    // Signalled last, so threads in getCameraTexture wake only once frameInput and its listener
    // are set.
    synchronized (surfaceLock) {
      surfaceReady = true;
      surfaceLock.notify();
    }
  }

  /**
   * Deletes the capture framebuffer and its texture while the context is still current, then
   * releases the SurfaceTexture, window surface, both textures and each filter, and finally
   * unbinds the context.
   */
  private void releaseGl() {
    GlDebug.checkGlError("releaseGl start");

    if (framebufferTexture != -1)
      GLES20.glDeleteTextures(1, IntBuffer.wrap(new int[] {
                                                    framebufferTexture
                                                }));
    if (framebufferId != -1)
      GLES20.glDeleteFramebuffers(1, IntBuffer.wrap(new int[] {
                                                        framebufferId
                                                    }));
    // The next capture builds them again, in the context of the next surface.
    framebufferTexture = framebufferId = -1;
    // Zero sizes match no non-zero capture size, so ensureMaskBuffers rebuilds everything on the
    // next capture.
    framebufferWidth = framebufferHeight = 0;

    if (frameInput != null) {
      frameInput.release();
    }

    if (drawingSurface != null) {
      drawingSurface.release();
      drawingSurface = null;
    }

    if (workingTexture != null) {
      workingTexture.release();
      workingTexture = null;
    }

    if (cameraTexture != null) {
      cameraTexture.release();
      cameraTexture = null;
    }

    // The filters build their GL objects again when next drawn, so a new surface keeps them.
    for (LookupFilter shader : shaderList) {
      if (shader != null) {
        shader.release();
      }
    }

    GlDebug.checkGlError("releaseGl done");

    currentCore.makeNothingCurrent();
  }

  protected void destroySurface() {
    releaseGl();
  }

  /**
   * A zero width or height is ignored, so the previous size and projection stay.
   */
  protected void setSurfaceSize(int width, int height) {
    if (width != 0 && height != 0) {
      screenWidth = width;
      screenHeight = height;
      updateViewport();
    }
  }

  private void updateViewport() {
    final int width = screenWidth;
    final int height = screenHeight;

    GLES20.glViewport(0, 0, width, height);

    // Origin at the bottom-left with one unit per pixel, so the layout below works in surface
    // pixels.
    Matrix.orthoM(projection, 0, 0f, width, 0.0f, height, -1f, 1f);

    updateLayout();
  }

  private void updateLayout() {
    final int w = screenWidth;
    final int h = screenHeight;

    // The 4:3 height, as the controls lay it out. For example, a 1080 wide screen gives z = 1440.
    final int z = (int) (w / 0.75);

    // Scale modes: 0 is 4:3, 1 is square, 2 is 16:9.
    switch (scaleMode) {
    case 0:
      localDrawer.setSize(z, w);
      // The quad rests on the panel, like the square. With offsetY 480, centre y = 480 + 720 =
      // 1200, which spans 480 to 1920 on a 1080x1920 screen.
      localDrawer.setPosition(w / 2, offsetY + z / 2.0F);
      break;
    case 1:
      // Square as wide as the screen with its lower edge at offsetY: 1080 wide with offsetY 480
      // gives centre 1020, spanning 480 to 1560.
      localDrawer.setSize(w, w);
      localDrawer.setPosition(w / 2, w / 2.0F + offsetY);
      break;
    case 2:
      // Covers the whole surface, centred at half its height.
      localDrawer.setSize(h, w);
      localDrawer.setPosition(w / 2, h / 2.0F);
      break;
    // Unknown modes keep the previous size and position.
    default:
      break;
    }

    localDrawer.setRotation(AccountHelper.isRotated() ? 90.0F : 270.0F);
    // Applies the zoom scale again, which marks every vertex array for rescaling.
    quadVertices.setScale(orthoScale);
  }

  /**
   * Scale is the inverse of zoom: z = 2 gives 0.5, pulling vertex data toward its centre. setScale
   * rejects values outside 0 to 1, so a zoom below 1, zero (scale Infinity) or negative throws,
   * and a null z throws when unboxed.
   */
  public void setZoom(Float z) {
    orthoScale = (1 / z);
    quadVertices.setScale(orthoScale);
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // SurfaceTexture may call this on another thread, so it only hands the event to the handler.
    handler.notifyFrameAvailable();
  }

  protected void renderFrame() {
    // Latches the newest camera frame into the texture frameInput is attached to, which needs that
    // GL context current on this thread.
    frameInput.updateTexImage();
    drawFrame(true);
  }

  /**
   * display true draws to the window and swaps; captureBitmap passes false to draw into the bound
   * framebuffer, which also ignores pause.
   */
  protected void drawFrame(boolean display) {
    if (paused && display) {
      return;
    }

    GlDebug.checkGlError("draw start");

    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // A reset asked for elsewhere runs here, before the draw that uses the filter.
    if (resetFilterInNextFrame) {
      resetFilterInNextFrame = false;
      resetPreviewFilter();
    }

    // Skips the draw only while the preview filter is active and not yet initialized, leaving the
    // frame cleared to black; null or any other filter always draws.
    if (activeShader == null ||
        (activeShader.equals(previewShader) &&
         previewShader.isInitialized()) ||
        !activeShader.equals(previewShader)) {
      localDrawer.draw(activeTexture, projection, false, scaleMode);
    }

    if (display) {
      drawingSurface.swapBuffers();
    }
    GlDebug.checkGlError("draw done");
  }

  public void setVideoSize(int srcWidth, int srcHeight) {
    sourceWidth = srcWidth;
    sourceHeight = srcHeight;
    updateLayout();
  }

  /**
   * Blocks until initSurface has run; calling it on the thread that is to run initSurface, before
   * that, never returns.
   */
  public SurfaceTexture getCameraTexture() {
    awaitSurfaceReady();
    return frameInput;
  }

  /**
   * frameCallback fires on every call, whether or not a filter is active. ByteBuffer.wrap shares
   * the caller's array rather than copying it.
   */
  public void feedBytesWithStride(byte[] bytes, int stride) {
    if (frameCallback != null) {
      frameCallback.onFrame();
    }

    if (activeShader != null) {
      activeShader.feedFrame(ByteBuffer.wrap(bytes), stride);
    }
  }

  /**
   * Like the strided feed, this and the two feeds below are dropped while no filter is active.
   */
  public void feedBytes(byte[] bytes) {
    if (activeShader != null) {
      activeShader.feedBytes(ByteBuffer.wrap(bytes));
    }
  }

  public void feedMaskBytes(byte[] bytes) {
    if (activeShader != null) {
      activeShader.feedMaskBytes(ByteBuffer.wrap(bytes));
    }
  }

  public void feedFloats(float[] maskFloats) {
    if (activeShader != null) {
      activeShader.feedFloats(maskFloats);
    }
  }

  public void setFrameCallback(FrameCallback frameCallback) {
    this.frameCallback = frameCallback;
  }

  public void setScaleMode(int mode) {
    scaleMode = mode;
    updateLayout();
  }

  /**
   * Renders the current frame offscreen at a size set by snapshotSize and the scale mode and gives
   * the result to bitmapHolder as a new bitmap. Width is 3/4, equal to or 9/16 of snapshotSize for
   * modes 0, 1 and 2, so 1920 in mode 0 gives 1440x1920. The GL calls need the render context
   * current on the calling thread.
   */
  public void captureBitmap(int snapshotSize, BitmapHolder bitmapHolder) {
    int width = 0;
    switch (scaleMode) {
    case 0:
      width = (int)(snapshotSize * 0.75);
      break;
    case 1:
      width = snapshotSize;
      break;
    case 2:
      width = (int)(snapshotSize * 0.5625);
      break;
    default:
      width = snapshotSize;
      break;
    }

    int textureWidth = width;
    int textureHeight = snapshotSize;
    // Reuses the framebuffer texture and pixel buffer when the size matches the previous capture.
    ensureMaskBuffers(textureWidth, textureHeight);

    GlDebug.checkGlError("setting mask data");
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTexture, 0);

    final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      throw new RuntimeException(
          "glCheckFramebufferStatus: status not complete");
    }

    // Modes 0 and 1 draw into a viewport taller than the texture and shifted down, so only its
    // middle band lands in the texture. For mode 1 with snapshotSize 1080, y = (int)(-(1080 *
    // 0.7777) / 2) = -419 and height = (int)(1080 * 1.7777) = 1919, so texture rows 0 to 1079 take
    // viewport rows 419 to 1498.
    switch (scaleMode) {
    case 0:
      GLES20.glViewport(0, (int)(-(textureWidth * 0.7777) / 2.0),
                        textureWidth, (int)(textureWidth * 1.7777));
      break;
    case 1:
      GLES20.glViewport(0, (int)(-(textureWidth * 0.7777) / 2.0),
                        textureWidth, (int)(textureWidth * 1.7777));
      break;
    case 2:
      GLES20.glViewport(0, 0, textureWidth, textureHeight);
      break;
    default:
      GLES20.glViewport(0, 0, textureWidth, textureHeight);
      break;
    }

    // No swap here, and it draws even while paused.
    drawFrame(false);

    // glReadPixels writes RGBA bytes from the buffer's start, rows bottom-up.
    pixelBuffer.rewind();
    GLES20.glReadPixels(0, 0, textureWidth, textureHeight, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
    // Rebinds the window framebuffer and, below, restores its viewport so the next on-screen draw
    // is unaffected.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    GlDebug.checkGlError("glReadPixels");

    GLES20.glViewport(0, 0, screenWidth, screenHeight);

    pixelBuffer.rewind();

    flipBufferVertically(pixelBuffer, textureWidth, textureHeight);

    {
      // ARGB_8888 stores bytes in R, G, B, A order in memory, so the RGBA pixels copy across
      // unchanged; every capture hands over a fresh bitmap.
      Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                                          Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(pixelBuffer);

      bitmapHolder.setBitmap(bitmap);
    }
  }

  private int framebufferWidth;
  private int framebufferHeight;
  /**
   * Heap buffer, so flipBufferVertically can use its backing array.
   */
  private ByteBuffer pixelBuffer;

  /**
   * Rebuilds only when the size changes: the framebuffer object is generated once and reused,
   * while the color texture and pixel buffer are replaced at the new size. Needs the render
   * context current.
   */
  private void ensureMaskBuffers(int width, int height) {
    if (width != framebufferWidth || height != framebufferHeight) {
      framebufferWidth = width;
      framebufferHeight = height;

      if (framebufferId == -1) {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebufferId = framebuffers[0];
      }

      if (framebufferTexture != -1) {
        GLES20.glDeleteTextures(1, IntBuffer.wrap(new int[] {
                                                      framebufferTexture
                                                  }));
      }

      int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
      // Null data allocates storage only; the capture draw fills it.
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

      GlDebug.checkGlError("setting mask data");

      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

      framebufferTexture = textures[0];
      {
        // 4 bytes per RGBA pixel: 1440x1920 takes 11,059,200 bytes.
        int size = (width) * (height) * 4;
        pixelBuffer = ByteBuffer.allocate(size);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
      }
    }
  }

  // glReadPixels returns rows bottom-up; swap rows in place to get top-down order.
  private void flipBufferVertically(ByteBuffer pixelBuffer, int width,
                                    int height) {
    byte[] line = new byte[(width) * 4];

    // Expects position 0 and a limit covering the whole image. Reading row i leaves position at
    // row i + 1, so limit - position is the start of mirror row height - 1 - i; that row moves
    // into row i's place and the saved row goes to the mirror. With 4 rows, pass 0 swaps rows 0
    // and 3 and pass 1 swaps 1 and 2; an odd middle row stays.
    for (int i = 0; i < (height / 2); i++) {
      pixelBuffer.get(line);
      System.arraycopy(pixelBuffer.array(),
                       pixelBuffer.limit() - pixelBuffer.position(),
                       pixelBuffer.array(),
                       pixelBuffer.position() - (line.length), (line.length));
      System.arraycopy(line, 0, pixelBuffer.array(),
                       pixelBuffer.limit() - pixelBuffer.position(),
                       line.length);
    }

    pixelBuffer.rewind();
  }

  /**
   * Replaces the constructor's offset and lays the quad out again at once.
   */
  public void setCropOffset(int cropOffset) {
    this.offsetY = cropOffset;
    updateLayout();
  }

  /**
   * renderFrame still latches frames; only window draws and swaps stop.
   */
  public void pauseDrawing() {
    this.paused = true;
  }

  public void resumeDrawing() {
    this.paused = false;
  }

  /**
   * Only sets a flag; the reset runs in the next drawFrame.
   */
  public void requestFilterReset() {
    resetFilterInNextFrame = true;
  }

  /**
   * True for any active filter other than the default one, the preview filter included; false when
   * none is set.
   */
  public boolean hasCustomFilter() {
    return (getCurrentFilter() != null &&
            !getCurrentFilter().equals(defaultShader));
  }

  public LookupFilter getCurrentFilter() {
    return activeShader;
  }

  private final int shortSide;
  private final int longSide;
  private final float aspectRatio;
}
