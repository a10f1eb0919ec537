/*
 * Drives one camera through Camera2: the device is opened with a callback on backgroundHandler,
 * and view calls are posted to mainHandler. After openCamera, the view receives this object as the
 * SurfaceTexture listener. When the texture becomes available, startSession builds a capture
 * session for the preview and a JPEG ImageReader. Video needs prepare, which builds a
 * MediaRecorder, and then start. start rebuilds the session with the recorder's surface and begins
 * recording once that session is configured. A second start stops the recording and goes back to
 * the preview-only session. A photo is a single capture into the ImageReader, written to a file on
 * the background thread.
 */
package com.solbetec.media.camera.manager.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.solbetec.media.camera.ui.CameraView;
import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.utils.CameraSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller on the Camera2 API. Camera ids are the API's id strings. The device and its sessions
 * run on the background thread; the view is called on the main thread.
 *
 * start(): with a prepared take (prepare, recording state 1) recording starts (state 2); while
 * recording it stops and the video is handed to the view (state 0); otherwise a photo is taken to
 * the output file.
 */
@TargetApi(21)
public class Camera2Controller extends BaseCameraManager<String, TextureView.SurfaceTextureListener>
        implements TextureView.SurfaceTextureListener {

  private final Context context;
  private final CameraManager manager;
  /**
   * Set only in onOpened and cleared on close or on error.
   */
  private CameraDevice device;
  /**
   * True from the openCamera request until its callback, so a second openCamera does not request
   * the device again.
   */
  private boolean opening = false;
  /**
   * Each open takes a new number, and closeCamera also raises it. A callback whose number no
   * longer matches is stale. It is volatile because onOpened reads it on the background thread.
   */
  private volatile int openCount = 0;
  private CameraCaptureSession session;
  /**
   * Kept so that setMode can change flash on the running preview.
   */
  private CaptureRequest.Builder previewRequest;
  private SurfaceTexture surfaceTexture;
  private ImageReader imageReader;
  /**
   * Read in openCamera and used later for preview, JPEG and supported sizes.
   */
  private StreamConfigurationMap configurationMap;
  private int sensorOrientation;

  public Camera2Controller(Context context, CameraView cameraView) {
    super(cameraView);
    this.context = context;
    manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      // Ids without LENS_FACING are skipped, and only the first back and the first front camera
      // are kept.
      for (String id : manager.getCameraIdList()) {
        Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        if (facing == null)
          continue;
        if (facing == CameraCharacteristics.LENS_FACING_BACK && backCameraId == null)
          backCameraId = id;
        else if (facing == CameraCharacteristics.LENS_FACING_FRONT && frontCameraId == null)
          frontCameraId = id;
      }
    } catch (CameraAccessException | RuntimeException ex) {
      Log.e("Camera2Controller", "Camera2Controller: ", ex);
    }
    cameraId = backCameraId != null ? backCameraId : frontCameraId;
  }

  @Override
  @SuppressWarnings({"MissingPermission", "unchecked"})
  public void openCamera() {
    if (device != null || opening)
      return;
    try {
      if (cameraId == null)
        throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "no camera");
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
      configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // 90 is used when the sensor reports no orientation.
      sensorOrientation = orientation == null ? 90 : orientation;
      opening = true;
      final int openId = ++openCount;
      // The device callbacks run on backgroundHandler, not on the main thread.
      manager.openCamera(cameraId, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
          // Example: an open takes id 1 and openCount is 1. closeCamera then raises openCount to
          // 2, so the late onOpened sees 1 != 2 and closes the device it was given.
          if (openId != openCount) {
            camera.close();
            return;
          }
          opening = false;
          device = camera;
          CameraSize size = chooseSize(sizes(configurationMap.getOutputSizes(SurfaceTexture.class)), 1920, 1080);
          // With no usable size, previewSize becomes (0,0) instead of null.
          previewSize = size == null ? new CameraSize(0, 0) : size;
          // The view and the flash change are handled on the main thread.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (mode != 0)
                setMode(mode);
              cameraView.openPreview(cameraId, previewSize, Camera2Controller.this);
            }
          });
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
          opening = false;
          camera.close();
          device = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
          opening = false;
          camera.close();
          device = null;
          postError();
        }
      }, backgroundHandler);
    } catch (CameraAccessException | RuntimeException ex) {
      Log.e("Camera2Controller", "openCamera: ", ex);
      opening = false;
      cameraView.onCameraError();
    }
  }

  private void postError() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        cameraView.onCameraError();
      }
    });
  }

  @Override
  protected void closeCamera() {
    // Raising openCount makes any pending onOpened close its device rather than keep it.
    opening = false;
    ++openCount;
    // The session is closed before its device, and the image reader after both.
    if (session != null) {
      session.close();
      session = null;
    }
    if (device != null) {
      device.close();
      device = null;
    }
    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
    }
  }

  /**
   * Flash: 1 on, 2 off, 3 auto; applied to the running preview.
   */
  @Override
  protected void setMode(int mode) {
    this.mode = mode;
    // Without a running preview the mode is only stored; startSession applies it through
    // applyFlash.
    if (previewRequest == null || session == null)
      return;
    applyFlash(previewRequest);
    try {
      session.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
    } catch (CameraAccessException | RuntimeException ex) {
      Log.e("Camera2Controller", "setMode: ", ex);
    }
  }

  /**
   * Any other mode, such as 0, leaves the template's own exposure and flash settings.
   */
  private void applyFlash(CaptureRequest.Builder builder) {
    if (mode == 1) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
    } else if (mode == 2) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
      builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    } else if (mode == 3) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
    }
  }

  /**
   * Starts the preview (and, while a take is prepared, the recorder's surface) in a new session.
   */
  private void startSession(final boolean withRecorder) {
    // Needs both an open device and an available texture; whichever arrives second leads to the
    // call that succeeds.
    if (device == null || surfaceTexture == null)
      return;
    try {
      // Only one session exists at a time, so the old one is closed first.
      if (session != null) {
        session.close();
        session = null;
      }
      // Texture buffers take previewSize before the Surface is made from the texture.
      surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      Surface previewSurface = new Surface(surfaceTexture);
      List<Surface> surfaces = new ArrayList<>();
      surfaces.add(previewSurface);
      // The record template is used while a take is prepared; otherwise the preview template is
      // used.
      previewRequest = device.createCaptureRequest(withRecorder ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
      previewRequest.addTarget(previewSurface);
      if (withRecorder) {
        // The recorder's surface exists only after prepare, so this branch depends on prepare
        // having reached state 1.
        Surface recorderSurface = recorder.getSurface();
        surfaces.add(recorderSurface);
        previewRequest.addTarget(recorderSurface);
      } else {
        // The JPEG size is chosen against videoWidth and videoHeight.
        CameraSize size = chooseSize(sizes(configurationMap.getOutputSizes(ImageFormat.JPEG)), videoWidth, videoHeight);
        if (imageReader != null)
          imageReader.close();
        // The reader holds one image and is a session output, but not a target of the repeating
        // request, so only still captures fill it.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
        surfaces.add(imageReader.getSurface());
      }
      if (autoFocus)
        previewRequest.set(CaptureRequest.CONTROL_AF_MODE, withRecorder
                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      applyFlash(previewRequest);
      device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
          // The device was closed while the session was being configured, so nothing is started.
          if (device == null)
            return;
          session = cameraCaptureSession;
          try {
            session.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
            // The recorder starts only after frames are being sent to its surface.
            if (withRecorder)
              startRecording();
          } catch (CameraAccessException | RuntimeException ex) {
            Log.e("Camera2Controller", "startSession: ", ex);
          }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
          postError();
        }
      }, backgroundHandler);
    } catch (CameraAccessException | RuntimeException ex) {
      Log.e("Camera2Controller", "startSession: ", ex);
      postError();
    }
  }

  @Override
  public void prepare() {
    // Needs an open device, a video file and no take in progress.
    if (device == null || videoFile == null || recordingState != 0)
      return;
    profile = Camera2Support.getProfile(10, cameraId);
    try {
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      // The output format is set before the output file, size and encoders, and all of these are
      // set before prepare.
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(videoFile.getPath());
      // Example: with videoWidth 0 and no profile, the size becomes 1280x720, at 30 fps and
      // 5000000 bit/s.
      int width = videoWidth > 0 ? videoWidth : profile != null ? profile.videoFrameWidth : 1280;
      int height = videoHeight > 0 ? videoHeight : profile != null ? profile.videoFrameHeight : 720;
      recorder.setVideoSize(width, height);
      recorder.setVideoFrameRate(profile != null ? profile.videoFrameRate : 30);
      recorder.setVideoEncodingBitRate(profile != null ? profile.videoBitRate : 5000000);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setOrientationHint(getRotation());
      recorder.setOnInfoListener(this);
      recorder.prepare();
      // State 1 tells the next start() to rebuild the session with the recorder's surface.
      recordingState = 1;
    } catch (IOException | RuntimeException ex) {
      Log.e("Camera2Controller", "prepare: ", ex);
      releaseRecorder();
      recordingState = 0;
    }
  }

  /**
   * Runs on the background thread once the recording session is configured.
   */
  private void startRecording() {
    try {
      recorder.start();
      recording = true;
      recordingState = 2;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          cameraView.onVideoRecordStart();
        }
      });
    } catch (RuntimeException ex) {
      Log.e("Camera2Controller", "startRecording: ", ex);
      releaseRecorder();
      recordingState = 0;
      // If recording fails to start, the preview-only session is rebuilt so the preview keeps
      // running.
      startSession(false);
    }
  }

  @Override
  public void start() {
    if (device == null)
      return;
    if (recordingState == 1) {
      // Recording begins when the session with the recorder's surface is configured.
      startSession(true);
    } else if (recordingState == 2) {
      try {
        recorder.stop();
      } catch (RuntimeException ex) {
        // stop fails when nothing was recorded; the file is then of no use.
        videoFile.delete();
      }
      releaseRecorder();
      recording = false;
      recordingState = 0;
      // The session is rebuilt without the recorder's surface before the view is told that
      // recording stopped.
      startSession(false);
      cameraView.onVideoRecordStop(videoFile);
    } else if (outputFile != null && session != null && imageReader != null) {
      takePicture(outputFile);
    }
  }

  private void takePicture(final File file) {
    // Each call replaces the reader's listener, which writes to this call's file on the background
    // thread.
    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        boolean written = false;
        FileOutputStream out = null;
        try {
          // Plane 0 holds the encoded JPEG bytes.
          ByteBuffer buffer = image.getPlanes()[0].getBuffer();
          byte[] bytes = new byte[buffer.remaining()];
          buffer.get(bytes);
          out = new FileOutputStream(file);
          out.write(bytes);
          written = true;
        } catch (IOException ex) {
          Log.e("Camera2Controller", "takePicture: ", ex);
        } finally {
          // The image is always closed, so the one-image reader can accept the next capture.
          image.close();
          if (out != null) {
            try {
              out.close();
            } catch (IOException ignored) {
            }
          }
        }
        if (written) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              cameraView.onPhotoTaken(file);
            }
          });
        }
      }
    }, backgroundHandler);
    try {
      CaptureRequest.Builder capture = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      capture.addTarget(imageReader.getSurface());
      capture.set(CaptureRequest.JPEG_ORIENTATION, getRotation());
      applyFlash(capture);
      // A single capture; the repeating preview request keeps running alongside it.
      session.capture(capture.build(), null, backgroundHandler);
    } catch (CameraAccessException | RuntimeException ex) {
      Log.e("Camera2Controller", "takePicture: ", ex);
    }
  }

  @Override
  public void release() {
    // The recorder is released before the session and device are closed.
    releaseRecorder();
    closeCamera();
    super.release();
  }

  /**
   * Of the JPEG sizes, the one for a quality id. (0,0) before the camera was opened.
   */
  @Override
  public CameraSize getSupportedSize(int mediaRecorderType) {
    // configurationMap is filled in by openCamera.
    if (configurationMap == null)
      return new CameraSize(0, 0);
    return chooseSupportedSize(sizes(configurationMap.getOutputSizes(ImageFormat.JPEG)), mediaRecorderType);
  }

  private static List<CameraSize> sizes(Size[] array) {
    if (array == null)
      return null;
    List<CameraSize> sizes = new ArrayList<>();
    for (Size s : array)
      sizes.add(new CameraSize(s.getWidth(), s.getHeight()));
    return sizes;
  }

  /**
   * Degrees the picture is turned for the current display rotation and sensor.
   */
  private int getRotation() {
    // The front camera is recognised by comparing its id with frontCameraId.
    if (cameraId != null && cameraId.equals(frontCameraId))
      return (sensorOrientation + displayDegrees(context)) % 360;
    // Example: with sensorOrientation 90 and displayDegrees 270, a back camera gives (90 - 270 +
    // 360) % 360 = 180.
    return (sensorOrientation - displayDegrees(context) + 360) % 360;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    surfaceTexture = surface;
    cameraView.configureTransform(previewSize, new CameraSize(width, height));
    // If the device is not open yet, this call returns early and starts nothing.
    startSession(false);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    cameraView.configureTransform(previewSize, new CameraSize(width, height));
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // The session is closed but the device stays open. Returning true lets the TextureView release
    // the texture.
    surfaceTexture = null;
    if (session != null) {
      session.close();
      session = null;
    }
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  @Override
  protected void onMaxDuration() {
    // At the size or duration limit, start() stops the take and goes back to the preview session.
    if (recordingState == 2)
      start();
  }

  @Override
  protected void onMaxFileSize() {
    if (recordingState == 2)
      start();
  }
}
