/*
 * Declares the calls a camera manager offers for ids, output files, sizes, modes and the open /
 * prepare / start / release cycle, generic over the camera id type; SurfaceListener appears in no
 * method.
 */
package com.solbetec.media.camera.manager;

import com.solbetec.media.camera.utils.CameraSize;

import java.io.File;

public interface CameraController<CameraId, SurfaceListener> {
  int getRecordingState();
  CameraId getCameraId();
  CameraId getFrontCameraId();
  CameraId getBackCameraId();

  void setCameraId(CameraId cameraId);
  void setVideoFile(File file);
  void setOutputFile(File outputFile);
  void setSize(int width, int height);
  void nextMode();

  void openCamera();
  void prepare();
  void start();
  void release();

  CameraSize getSupportedSize(int mediaRecorderType);

}
