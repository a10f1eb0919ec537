package com.solbetec.media.camera.manager.impl;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.solbetec.media.camera.manager.CameraController;
import com.solbetec.media.camera.utils.CameraSize;
import com.solbetec.media.camera.ui.CameraView;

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
  int recordingState = 0;

  CamcorderProfile profile;
  int videoWidth;
  int videoHeight;
  CameraSize previewSize = new CameraSize(0,0);
  CameraSize videoSize = new CameraSize(0,0);

  /**
   * Used to post callbacks back to the UI thread.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());

  protected boolean autoFocus = true;


  /**
   * Starts the background thread right away; release() must be called to stop it.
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
    // quitSafely exists only from API 18 and lets messages already due finish first. Older
    // releases use quit, which drops pending messages.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
      backgroundThread.quitSafely();
    else
      backgroundThread.quit();
    try {
      // Waits for the looper thread to exit. The finally block clears both fields even if the wait
      // is interrupted.
      backgroundThread.join();
    } catch (InterruptedException ex) {
      Log.e("BaseCameraManager", "stopBackgroundThread: ", ex);
    } finally {
      backgroundThread = null;
      backgroundHandler = null;
    }
  }

  @Override
  public void release() {
    // Only stops the background thread; the MediaRecorder is freed separately through
    // releaseRecorder.
    stopBackgroundThread();
  }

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


  /**
   * reset runs before release. Exceptions are swallowed, and recorder is always null afterwards,
   * so repeat calls do nothing.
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
    // Only the max-duration and max-filesize info codes are forwarded; all other codes are
    // ignored.
    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what)
      onMaxDuration();
    else if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what)
      onMaxFileSize();
  }
  protected abstract void onMaxDuration();
  protected abstract void onMaxFileSize();
}
