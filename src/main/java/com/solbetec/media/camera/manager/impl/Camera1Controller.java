/*
 * Drives one camera through the old android.hardware.Camera API for preview, photos and video. The
 * constructor picks the back camera, or else the front one. openCamera opens it, sets preview
 * size, focus and flash, and hands this object to the view as the SurfaceHolder.Callback.
 * surfaceCreated then attaches the holder and starts the preview. Video needs prepare first and
 * then two start calls: the first begins recording and the second ends it. A photo runs on three
 * threads: the shutter callback, the file write on backgroundHandler, and the preview restart and
 * view notice on mainHandler.
 */
package com.solbetec.media.camera.manager.impl;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.solbetec.media.camera.ui.CameraView;
import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.utils.CameraSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller on the old android.hardware.Camera API. Camera ids are the API's indexes. The camera
 * is opened on the main thread; the photo is written on the background thread.
 *
 * start(): with a prepared take (prepare, recording state 1) recording starts (state 2); while
 * recording it stops and the video is handed to the view (state 0); otherwise a photo is taken to
 * the output file.
 */
@SuppressWarnings("deprecation")
public class Camera1Controller extends BaseCameraManager<Integer, SurfaceHolder.Callback>
        implements SurfaceHolder.Callback {

  /**
   * Used only to read the display rotation in getRotation.
   */
  private final Context context;
  /**
   * Null while closed; every method that touches the device checks it first.
   */
  private Camera camera;
  /**
   * Blocks a second takePicture until the first one's preview restart has run, or until
   * closeCamera clears it.
   */
  private boolean takingPicture;

  /**
   * Keeps the first back camera and the first front camera it finds; the null checks skip any
   * later camera that faces the same way.
   */
  public Camera1Controller(Context context, CameraView cameraView) {
    super(cameraView);
    this.context = context;
    int count = Camera.getNumberOfCameras();
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < count; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == null)
        backCameraId = i;
      else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == null)
        frontCameraId = i;
    }
    // Prefers the back camera; with no camera at all cameraId stays null, and openCamera reports
    // an error.
    cameraId = backCameraId != null ? backCameraId : frontCameraId;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void openCamera() {
    // A second call while open does nothing.
    if (camera != null)
      return;
    try {
      if (cameraId == null)
        throw new RuntimeException("no camera");
      camera = Camera.open(cameraId);
    } catch (RuntimeException ex) {
      // Any failure, including a missing camera, leaves camera null and tells the view.
      Log.e("Camera1Controller", "openCamera: ", ex);
      camera = null;
      cameraView.onCameraError();
      return;
    }
    Camera.Parameters parameters = camera.getParameters();
    // If no size is chosen, the parameters keep their preview size and previewSize keeps its
    // earlier value.
    CameraSize size = chooseSize(sizes(parameters.getSupportedPreviewSizes()), 1920, 1080);
    if (size != null) {
      parameters.setPreviewSize(size.getWidth(), size.getHeight());
      previewSize = size;
    }
    List<String> focusModes = parameters.getSupportedFocusModes();
    // Continuous focus is set only when asked for and when the camera lists it.
    if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    camera.setParameters(parameters);
    // A flash mode stored while the camera was closed is applied now that parameters can be set.
    if (mode != 0)
      setMode(mode);
    // The view calls surfaceCreated on this controller, and that starts the preview.
    cameraView.openPreview(cameraId, previewSize, this);
  }

  @Override
  protected void closeCamera() {
    if (camera != null) {
      // The preview is stopped before release, and the field is nulled so openCamera can open
      // again.
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    // Cleared so that a picture whose callback never came does not block photos on the next
    // camera.
    takingPicture = false;
  }

  /**
   * Flash: 1 on, 2 off, 3 auto. Kept until the camera is open.
   */
  @Override
  protected void setMode(int mode) {
    this.mode = mode;
    if (camera == null)
      return;
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    String flash = mode == 1 ? Camera.Parameters.FLASH_MODE_ON
            : mode == 2 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO;
    // An unsupported flash mode leaves the parameters unchanged, but mode is still stored.
    if (modes != null && modes.contains(flash)) {
      parameters.setFlashMode(flash);
      camera.setParameters(parameters);
    }
  }

  @Override
  public void prepare() {
    // Only runs with an open camera, a target video file and no take in progress (state 0).
    if (camera == null || videoFile == null || recordingState != 0)
      return;
    profile = Camera2Support.getProfile(10, cameraId);
    try {
      // The camera is unlocked so the MediaRecorder can use it; every failure path locks it again.
      camera.unlock();
      recorder = new MediaRecorder();
      recorder.setCamera(camera);
      recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      if (profile != null) {
        // Positive videoWidth and videoHeight replace the profile's frame size; otherwise the
        // profile's size is used.
        if (videoWidth > 0 && videoHeight > 0) {
          profile.videoFrameWidth = videoWidth;
          profile.videoFrameHeight = videoHeight;
        }
        recorder.setProfile(profile);
      } else {
        // Without a profile, format and encoders are set by hand; the format is set before the
        // encoders, the order MediaRecorder requires.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      }
      recorder.setOutputFile(videoFile.getPath());
      recorder.setOrientationHint(getRotation());
      recorder.setOnInfoListener(this);
      recorder.prepare();
      // State 1 tells the next start() to begin recording.
      recordingState = 1;
    } catch (Exception ex) {
      Log.e("Camera1Controller", "prepare: ", ex);
      releaseRecorder();
      camera.lock();
      recordingState = 0;
    }
  }

  @Override
  public void start() {
    if (camera == null)
      return;
    // State 1 becomes 2; a failure goes back to 0 with the camera locked again.
    if (recordingState == 1) {
      try {
        recorder.start();
        recording = true;
        recordingState = 2;
        cameraView.onVideoRecordStart();
      } catch (RuntimeException ex) {
        Log.e("Camera1Controller", "start: ", ex);
        releaseRecorder();
        camera.lock();
        recordingState = 0;
      }
    } else if (recordingState == 2) {
      try {
        recorder.stop();
      } catch (RuntimeException ex) {
        // stop fails when nothing was recorded; the file is then of no use.
        videoFile.delete();
      }
      // The view is handed videoFile even when stop failed and the file was deleted.
      releaseRecorder();
      camera.lock();
      recording = false;
      recordingState = 0;
      cameraView.onVideoRecordStop(videoFile);
    } else if (outputFile != null && !takingPicture) {
      Camera.Parameters parameters = camera.getParameters();
      // The picture size is chosen against the video width and height.
      CameraSize size = chooseSize(sizes(parameters.getSupportedPictureSizes()), videoWidth, videoHeight);
      if (size != null)
        parameters.setPictureSize(size.getWidth(), size.getHeight());
      // The rotation goes into the parameters, so the JPEG comes out already turned.
      parameters.setRotation(getRotation());
      camera.setParameters(parameters);
      // The file is copied to a final local, so a later change of outputFile does not redirect
      // this photo.
      final File file = outputFile;
      takingPicture = true;
      camera.takePicture(null, null, new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
          backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
              final boolean written = write(data, file);
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  // The preview stops with every picture.
                  if (Camera1Controller.this.camera == camera) {
                    takingPicture = false;
                    camera.startPreview();
                  }
                  if (written)
                    cameraView.onPhotoTaken(file);
                }
              });
            }
          });
        }
      });
    }
  }

  /**
   * Returns true only when the whole array was written; a failure on close is ignored and does not
   * change the result.
   */
  private static boolean write(byte[] data, File file) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(data);
      return true;
    } catch (IOException ex) {
      Log.e("Camera1Controller", "write: ", ex);
      return false;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  @Override
  public void release() {
    // The recorder is released before the camera is closed.
    releaseRecorder();
    closeCamera();
    super.release();
  }

  /**
   * Of the supported picture sizes, the one for a quality id. (0,0) while the camera is closed.
   */
  @Override
  public CameraSize getSupportedSize(int mediaRecorderType) {
    if (camera == null)
      return new CameraSize(0, 0);
    return chooseSupportedSize(sizes(camera.getParameters().getSupportedPictureSizes()), mediaRecorderType);
  }

  /**
   * A null list stays null and is passed on as it is.
   */
  private static List<CameraSize> sizes(List<Camera.Size> list) {
    if (list == null)
      return null;
    List<CameraSize> sizes = new ArrayList<>();
    for (Camera.Size s : list)
      sizes.add(new CameraSize(s.width, s.height));
    return sizes;
  }

  /**
   * Degrees the picture is turned for the current display rotation and camera.
   */
  private int getRotation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    // Example: orientation 90 and displayDegrees 90 give (90 - 90 + 360) % 360 = 0 for a back
    // camera, and (90 + 90) % 360 = 180 for a front camera.
    int degrees = displayDegrees(context);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      return (info.orientation + degrees) % 360;
    return (info.orientation - degrees + 360) % 360;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (camera == null)
      return;
    try {
      camera.setPreviewDisplay(holder);
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      int rotation = getRotation();
      // The front camera's preview is mirrored, so its display orientation turns the other way.
      camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
              ? (360 - rotation) % 360 : rotation);
      camera.startPreview();
    } catch (IOException | RuntimeException ex) {
      Log.e("Camera1Controller", "surfaceCreated: ", ex);
      cameraView.onCameraError();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the preview stops; the camera stays open until closeCamera.
    if (camera != null)
      camera.stopPreview();
  }

  @Override
  protected void onMaxDuration() {
    // At the size or duration limit, start() ends the running take as a stop would.
    if (recordingState == 2)
      start();
  }

  @Override
  protected void onMaxFileSize() {
    if (recordingState == 2)
      start();
  }
}
