package com.solbetec.media.camera.ui;

import com.solbetec.media.camera.utils.CameraSize;

import java.io.File;

/**
 * The screen a camera controller works for. The controller calls these on the main thread.
 */
public interface CameraView<CameraId, SurfaceListener> {

  /**
   * Fits the preview of sensorSize into a view of viewSize.
   */
  void configureTransform(CameraSize sensorSize, CameraSize viewSize);

  /**
   * The camera is open: show a preview surface of previewSize that reports to previewListener.
   */
  void openPreview(CameraId cameraId, CameraSize previewSize, SurfaceListener previewListener);

  /**
   * The camera could not be opened or failed.
   */
  void onCameraError();

  void onPhotoTaken(File file);

  void onVideoRecordStart();

  void onVideoRecordStop(File file);
}
