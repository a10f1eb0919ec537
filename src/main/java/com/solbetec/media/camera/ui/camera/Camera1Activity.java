/*
 * Supplies the camera screen for the older camera controller. Camera1Controller is created before
 * the base activity starts, and the preview is shown on a SurfaceView. The activity builds the
 * label lists that the base class offers for video and photo sizes. Surface events go to the
 * listener passed into openPreview, and the preview is never rotated or scaled.
 */
package com.solbetec.media.camera.ui.camera;

import android.media.CamcorderProfile;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solbetec.media.camera.manager.impl.Camera1Controller;
import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.utils.CameraSize;
import com.solbetec.media.camera.ui.CameraBaseActivity;
import com.solbetec.media.camera.ui.labels.SizeLabel;
import com.solbetec.media.camera.ui.labels.VideoLabel;

import java.util.ArrayList;
import java.util.List;

public class Camera1Activity
        extends CameraBaseActivity<Integer,SurfaceHolder.Callback> {
    /**
     * A new view replaces this one on every openPreview call; it is null until the first call.
     */
    private SurfaceView surfaceView = null;

    /**
     * No-op: the SurfaceView preview is shown as attached, without rotation or scaling.
     */
    @Override
    public void configureTransform(CameraSize sensorSize, CameraSize viewSize) {
    }

    @Override
    public void openPreview(Integer cameraId, CameraSize previewSize, SurfaceHolder.Callback previewListener) {
        surfaceView = new SurfaceView(this);
        // The callback is registered before the view is attached, so the listener is already in
        // place when the surface is created.
        surfaceView.getHolder().addCallback(previewListener);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        attachPreviewView(surfaceView, previewSize);
        // The base class's openPreview runs only after the new view is attached and its callback
        // is registered.
        super.openPreview(cameraId, previewSize, previewListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class's onCreate already sees a controller.
        controller = new Camera1Controller(this, this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected CharSequence[] getVideoSizeEntries() {
        List<CharSequence> entries = new ArrayList<>();
        // The entry with id 10 comes first and appears only when a positive maximum duration is
        // set; it shows that duration rather than one computed from a profile.
        if( getMaxDuration() > 0 ) {
            VideoLabel item = new VideoLabel(10,
                    Camera2Support.getProfile(10, controller.getCameraId().intValue()),
                    getMaxDuration());
            entries.add(item);
        }
        {
            // Each remaining entry gets its duration from calculateDuration over its profile and
            // the size limit. intValue unboxes the Integer camera id, so a null id throws here.
            CamcorderProfile profile1080p = Camera2Support.getProfile(13, controller.getCameraId().intValue());
            double duration = Camera2Support.calculateDuration(profile1080p, getSizeLimit());
            VideoLabel item = new VideoLabel(13, profile1080p, duration);
            entries.add(item);
        }
        {
            CamcorderProfile profile720p = Camera2Support.getProfile(12, controller.getCameraId().intValue());
            double duration = Camera2Support.calculateDuration(profile720p, getSizeLimit());
            VideoLabel item = new VideoLabel(12, profile720p, duration);
            entries.add(item);
        }
        {
            CamcorderProfile profileVGA = Camera2Support.getProfile(11, controller.getCameraId().intValue());
            double duration = Camera2Support.calculateDuration(profileVGA, getSizeLimit());
            VideoLabel item = new VideoLabel(11, profileVGA, duration);
            entries.add(item);
        }

        // The array keeps insertion order: the optional id 10 entry, then ids 13, 12 and 11.
        CharSequence[] sequences = new CharSequence[entries.size()];
        entries.toArray(sequences);

        return sequences;
    }

    @Override
    protected CharSequence[] getPhotoSizeEntries(){
        List<CharSequence> entries = new ArrayList<>();
        {
            // Photo entries come in the fixed order 14, 13, 12, 15, each showing the controller's
            // supported size for that id as "width x height".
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
