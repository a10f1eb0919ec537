/*
 * Supplies the camera screen for the Camera2-based controller on API 21 and later.
 * Camera2Controller is created before the base activity starts, the preview is drawn on a
 * TextureView, and configureTransform rotates and scales that view in the two landscape display
 * rotations. onResume opens the camera before refreshing the preview and calling the base class,
 * while onStop refreshes the preview after the base class stops. The size label lists are built in
 * the same order as the SurfaceView activity's lists, but the camera id is passed as a String.
 */
package com.solbetec.media.camera.ui.camera2;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

import com.solbetec.media.camera.manager.impl.Camera2Controller;
import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.utils.CameraSize;
import com.solbetec.media.camera.ui.labels.SizeLabel;
import com.solbetec.media.camera.ui.labels.VideoLabel;
import com.solbetec.media.camera.ui.CameraBaseActivity;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class Camera2Activity extends CameraBaseActivity<String, TextureView.SurfaceTextureListener> {
    /**
     * Null until openPreview runs; configureTransform does nothing before then.
     */
    private TextureView textureView = null;

    /**
     * Rotates and scales the preview to fit the view in landscape orientations.
     */
    @Override
    public void configureTransform(CameraSize sensorSize, CameraSize viewSize){
        if(textureView != null) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            // In ROTATION_0 and ROTATION_180 the identity matrix is applied, which clears any
            // earlier transform.
            if(Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                RectF previewRec = new RectF(0, 0, sensorSize.getWidth(), sensorSize.getHeight());
                // The view rectangle takes the view's height as its width and the view's width as
                // its height. It is then centred on the preview rectangle, so setRectToRect maps
                // one onto the other around the same centre.
                RectF viewRect = new RectF(0,0, viewSize.getHeight(), viewSize.getWidth());
                float centerX = previewRec.centerX();
                float centerY = previewRec.centerY();
                viewRect.offset(centerX - viewRect.centerX(), centerY - viewRect.centerY());
                matrix.setRectToRect(previewRec, viewRect, Matrix.ScaleToFit.FILL);
                // The larger of the two sensor-to-view ratios is used. For example, a 1920x1080
                // sensor on a 1280x720 view gives max(1080/720, 1920/1280) = 1.5.
                float scale = Math.max(
                        (float)sensorSize.getHeight() / viewSize.getHeight(),
                        (float)sensorSize.getWidth() / viewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                // ROTATION_90 (1) gives 90*(1-2) = -90 degrees and ROTATION_270 (3) gives +90
                // degrees, both turned around the preview centre.
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            }
            textureView.setTransform(matrix);
        }
    }

    @Override
    public void openPreview(String cameraId, CameraSize previewSize, TextureView.SurfaceTextureListener previewListener) {
        // Each call creates a fresh TextureView. The listener is set before the view is attached,
        // so it sees the surface texture become available.
        textureView = new TextureView(this, null);
        textureView.setSurfaceTextureListener(previewListener);
        attachPreviewView(textureView, previewSize);
        super.openPreview(cameraId, previewSize, previewListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class's onCreate already sees a controller.
        controller = new Camera2Controller(this, this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The camera is opened before the preview is refreshed and before the base class's
        // onResume runs.
        controller.openCamera();
        refreshPreview();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Here the order is reversed: the base class stops first and the preview is refreshed
        // afterwards.
        super.onStop();
        refreshPreview();
    }



    @Override
    protected CharSequence[] getVideoSizeEntries() {
        List<CharSequence> entries = new ArrayList<>();
        // The id 10 entry is added only when a positive maximum duration is set, and it shows that
        // duration directly.
        if( getMaxDuration() > 0 ) {
            VideoLabel item = new VideoLabel(10,
                    Camera2Support.getProfile(10, controller.getCameraId()),
                    getMaxDuration());
            entries.add(item);
        }

        {
            // The remaining entries use ids 13, 12 and 11 in that order, each with a duration from
            // calculateDuration over its profile and the size limit. The String camera id goes
            // straight to the getProfile overload.
            CamcorderProfile profile1080p = Camera2Support.getProfile(13, controller.getCameraId());
            double duration = Camera2Support.calculateDuration(profile1080p, getSizeLimit());
            VideoLabel item = new VideoLabel(13, profile1080p, duration);
            entries.add(item);
        }
        {
            CamcorderProfile profile720p = Camera2Support.getProfile(12, controller.getCameraId());
            double duration = Camera2Support.calculateDuration(profile720p, getSizeLimit());
            VideoLabel item = new VideoLabel(12, profile720p, duration);
            entries.add(item);
        }
        {
            CamcorderProfile profileVGA = Camera2Support.getProfile(11, controller.getCameraId());
            double duration = Camera2Support.calculateDuration(profileVGA, getSizeLimit());
            VideoLabel item = new VideoLabel(11, profileVGA, duration);
            entries.add(item);
        }

        CharSequence[] sequences = new CharSequence[entries.size()];
        entries.toArray(sequences);

        return sequences;
    }

    @Override
    protected CharSequence[] getPhotoSizeEntries(){
        List<CharSequence> entries = new ArrayList<>();
        {
            // Photo entries come in the fixed order 14, 13, 12, 15, each showing the controller's
            // supported size for that id.
            SizeLabel item = new SizeLabel(14, controller.getSupportedSize(14));
            entries.add(item);
        }
        {
            SizeLabel item = new SizeLabel(13, controller.getSupportedSize(13));
            entries.add(item);
        }
        {
            SizeLabel item = new SizeLabel(12, controller.getSupportedSize(12));
            entries.add(item);
        }
        {
            SizeLabel item = new SizeLabel(15, controller.getSupportedSize(15));
            entries.add(item);
        }
        CharSequence[] sequences = new CharSequence[entries.size()];
        entries.toArray(sequences);
        return sequences;
    }
}
