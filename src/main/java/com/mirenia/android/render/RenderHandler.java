package com.mirenia.android.render;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

/**
 * Carries requests from any thread to the RenderThread, on whose Looper it runs them. Built on
 * that thread, inside run().
 */
public class RenderHandler extends Handler {

  private static final int MSG_SURFACE_CREATED = 0;
  private static final int MSG_SURFACE_CHANGED = 1;
  private static final int MSG_SURFACE_DESTROYED = 2;
  private static final int MSG_FRAME_AVAILABLE = 3;
  private static final int MSG_FILTER_CHANGE = 4;
  private static final int MSG_CAPTURE = 5;
  private static final int MSG_ZOOM = 6;
  private static final int MSG_SHUTDOWN = 7;

  private final RenderThread thread;

  public RenderHandler(RenderThread thread) {
    super(Looper.myLooper());
    this.thread = thread;
  }

  /**
   * Builds the window surface over the holder and the camera texture (initSurface).
   */
  public void sendSurfaceCreated(SurfaceHolder holder, boolean isPortrait) {
    sendMessage(obtainMessage(MSG_SURFACE_CREATED, isPortrait ? 1 : 0, 0, holder));
  }

  /**
   * setSurfaceSize; a zero dimension keeps the previous size.
   */
  public void sendSurfaceChanged(int width, int height) {
    sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
  }

  /**
   * Frees the surface and the GL objects (destroySurface). The camera texture is gone from now on,
   * until the next surface is created.
   */
  public void sendSurfaceDestroyed() {
    thread.clearSurfaceReady();
    sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
  }

  /**
   * Draws the newest camera frame (renderFrame).
   */
  public void notifyFrameAvailable() {
    sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
  }

  /**
   * Initializes the preview filter now, instead of on the next frame as requestFilterReset does.
   */
  public void requestFilterChange() {
    sendMessage(obtainMessage(MSG_FILTER_CHANGE));
  }

  /**
   * Renders one frame offscreen, snapshotSize pixels tall, and hands it to the holder
   * (captureBitmap).
   */
  public void sendBitmap(int snapshotSize, BitmapHolder holder) {
    sendMessage(obtainMessage(MSG_CAPTURE, snapshotSize, 0, holder));
  }

  /**
   * setZoom with the ratio, which must be at least 1.
   */
  public void setZoomRatio(float ratio) {
    sendMessage(obtainMessage(MSG_ZOOM, ratio));
  }

  /**
   * Quits the render loop; the thread then frees its GL objects and ends. Messages still queued
   * are dropped.
   */
  public void shutdown() {
    sendMessage(obtainMessage(MSG_SHUTDOWN));
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case MSG_SURFACE_CREATED:
      thread.initSurface((SurfaceHolder) msg.obj, msg.arg1 != 0);
      break;
    case MSG_SURFACE_CHANGED:
      thread.setSurfaceSize(msg.arg1, msg.arg2);
      break;
    case MSG_SURFACE_DESTROYED:
      thread.destroySurface();
      break;
    case MSG_FRAME_AVAILABLE:
      thread.renderFrame();
      break;
    case MSG_FILTER_CHANGE:
      thread.resetPreviewFilter();
      break;
    case MSG_CAPTURE:
      thread.captureBitmap(msg.arg1, (BitmapHolder) msg.obj);
      break;
    case MSG_ZOOM:
      thread.setZoom((Float) msg.obj);
      break;
    case MSG_SHUTDOWN:
      thread.quitLooper();
      break;
    default:
      throw new RuntimeException("unknown message " + msg.what);
    }
  }
}
