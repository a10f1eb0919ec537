/*
 * Holds the state and steps shared by camera managers, which subclasses build on by supplying
 * closeCamera, setMode and the max-duration and max-file-size hooks. The constructor starts a
 * background HandlerThread that release() stops and joins. setCameraId releases the recorder,
 * closes the camera, swaps the id and reopens. The static helpers pick a camera size for a wanted
 * limit or quality id and turn the display rotation into degrees. onInfo routes MediaRecorder
 * limit events to the subclass hooks.
 */
package com.solbetec.media.camera.manager.impl;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.solbetec.media.camera.manager.CameraController;
import com.solbetec.media.camera.utils.CameraSize;
import com.solbetec.media.camera.ui.CameraView;

import java.io.File;
import java.util.List;

/**
 * Using the Android's CamcorderProfile
 */
abstract class BaseCameraManager<CameraId, SurfaceListener>
    implements MediaRecorder.OnInfoListener, CameraController<CameraId, SurfaceListener> {

  CameraView cameraView;

  boolean recording = false;
  MediaRecorder recorder;

  HandlerThread backgroundThread;
  Handler backgroundHandler;

  CameraId cameraId = null;
  CameraId frontCameraId = null;
  CameraId backCameraId = null;
  /**
   * Reset to 0 when the camera id changes; here it is only read through getRecordingState.
   */
  int recordingState = 0;

  CamcorderProfile profile;
  int videoWidth;
  int videoHeight;
  /**
   * Both sizes start as (0,0) rather than null, so they can be read before any size has been
   * chosen.
   */
  CameraSize previewSize = new CameraSize(0,0);
  CameraSize videoSize = new CameraSize(0,0);
  File outputFile;
  File videoFile;

  Handler mainHandler = new Handler(Looper.getMainLooper());

  protected boolean autoFocus = true;


  /**
   * backgroundHandler is usable as soon as the constructor returns, and release() must be called
   * to end the thread.
   */
  public BaseCameraManager(CameraView cameraView) {
    this.cameraView = cameraView;
    startBackgroundThread();
  }

  private void startBackgroundThread() {
    backgroundThread = new HandlerThread("BaseCameraManager",
            Process.THREAD_PRIORITY_BACKGROUND);
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  private void stopBackgroundThread() {
    // quitSafely exists from API 18 and lets messages already due finish first, while quit drops
    // everything still queued.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
      backgroundThread.quitSafely();
    else
      backgroundThread.quit();
    try {
      // Joining means no background work is still running once release() returns.
      backgroundThread.join();
    } catch (InterruptedException ex) {
      Log.e("BaseCameraManager", "stopBackgroundThread: ", ex);
    } finally {
      // The fields are cleared even when the join is interrupted.
      backgroundThread = null;
      backgroundHandler = null;
    }
  }

  @Override
  public void release() {
    stopBackgroundThread();
  }

  /**
   * nextMode reads this field, so the cycle only advances if each setMode implementation stores
   * the new value here. From the initial 0 the first step goes to 3.
   */
  protected int mode = 0;
  protected abstract void setMode(int mode);
  // Cycles the mode 3 -> 2 -> 1 -> 3; any other mode goes to 3
  @Override
  public void nextMode() {
    if (mode == 3)
      setMode(2);
    else if (mode == 2)
      setMode(1);
    else if (mode == 1)
      setMode(3);
    else
      setMode(3);
  }


  @Override
  public CameraId getCameraId() {
    return cameraId;
  }
  @Override
  public CameraId getFrontCameraId() {
    return frontCameraId;
  }
  @Override
  public CameraId getBackCameraId() {
    return backCameraId;
  }
  @Override
  public int getRecordingState() {
    return recordingState;
  }

  protected abstract void closeCamera();
  @Override
  public void setCameraId(CameraId cameraId) {
    // A null id, or the id already in use, is ignored, so repeated selection does not reopen the
    // camera.
    if (cameraId == null || cameraId.equals(this.cameraId))
      return;
    // The recorder is released before the camera is closed, and the camera is only reopened after
    // the new id is stored.
    releaseRecorder();
    recordingState = 0;
    closeCamera();
    this.cameraId = cameraId;
    openCamera();
  }
  @Override
  public void setVideoFile(File file) {
    videoFile = file;
  }
  @Override
  public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }
  /**
   * The wanted photo or video size; the closest size the camera has is taken.
   */
  @Override
  public void setSize(int width, int height) {
    videoWidth = width;
    videoHeight = height;
    videoSize = new CameraSize(width, height);
  }


  /**
   * Of the camera's sizes for a quality id: 14 the largest, 15 the smallest, 13 / 12 / 11 the
   * largest within 1080p / 720p / 480p; (0,0) when it has none.
   */
  static CameraSize chooseSupportedSize(List<CameraSize> sizes, int mediaRecorderType) {
    CameraSize size;
    switch (mediaRecorderType) {
      case 13: size = chooseSize(sizes, 1920, 1080); break;
      case 12: size = chooseSize(sizes, 1280, 720); break;
      case 11: size = chooseSize(sizes, 640, 480); break;
      // No size fits within 1x1, so chooseSize falls back to the smallest size; the default case
      // uses an unlimited bound and yields the largest.
      case 15: size = chooseSize(sizes, 1, 1); break;
      default: size = chooseSize(sizes, Integer.MAX_VALUE, Integer.MAX_VALUE); break;
    }
    // A null result from an empty or null list becomes (0,0).
    return size == null ? new CameraSize(0, 0) : size;
  }
  /**
   * The largest size within width x height (landscape); the smallest size when none fits. With no
   * wanted size (0) the largest of all.
   */
  static CameraSize chooseSize(List<CameraSize> sizes, int width, int height) {
    if (sizes == null || sizes.isEmpty())
      return null;
    // Zero or negative limits mean no limit.
    if (width <= 0 || height <= 0) {
      width = Integer.MAX_VALUE;
      height = Integer.MAX_VALUE;
    }
    // Both sides are compared longer-to-longer, so 1080x1920 is treated as 1920x1080. For example,
    // with a 1280x720 limit and sizes 1920x1080, 1280x720 and 640x480, only the last two fit, and
    // 1280x720 wins by area.
    int maxW = Math.max(width, height), maxH = Math.min(width, height);
    CameraSize best = null, smallest = null;
    for (CameraSize s : sizes) {
      // The area is computed in long so large sizes cannot overflow int.
      long area = (long) s.getWidth() * s.getHeight();
      // The strict comparisons here and below keep the first of several sizes with equal area.
      if (smallest == null || area < (long) smallest.getWidth() * smallest.getHeight())
        smallest = s;
      if (Math.max(s.getWidth(), s.getHeight()) <= maxW && Math.min(s.getWidth(), s.getHeight()) <= maxH
              && (best == null || area > (long) best.getWidth() * best.getHeight()))
        best = s;
    }
    return best != null ? best : smallest;
  }
  /**
   * Degrees the display is turned from its natural orientation.
   */
  static int displayDegrees(Context context) {
    int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    // Any rotation other than 90, 180 or 270 counts as 0.
    return rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
            : rotation == Surface.ROTATION_270 ? 270 : 0;
  }


  /**
   * Any exception from reset or release is swallowed, and recorder is always set to null, so a
   * second call does nothing.
   */
  protected void releaseRecorder() {
    try {
      if (recorder != null) {
        recorder.reset();
        recorder.release();
      }
    } catch (Exception ignored) {
    } finally {
      recorder = null;
    }
  }
  @Override
  public void onInfo(MediaRecorder mr, int what, int extra) {
    // Any other info code is ignored.
    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what)
      onMaxDuration();
    else if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what)
      onMaxFileSize();
  }
  protected abstract void onMaxDuration();
  protected abstract void onMaxFileSize();
}
