package com.solbetec.media.camera.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbetec.media.camera.manager.CameraController;
import com.solbetec.media.camera.ui.preview.ImageResultActivity;
import com.solbetec.media.camera.ui.preview.VideoResultActivity;
import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.utils.CameraSize;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;

import java.io.File;

/**
 * The camera screen shared by the Camera1 and Camera2 activities. The subclass sets controller
 * before calling super.onCreate and shows the preview surface in openPreview.
 *
 * Extras (as CameraIntents and the file selector put them): "media_action" 100 video, otherwise a
 * photo; "camera_media_quality" quality id; "output_file_path" the file to write;
 * "max_video_duration" / "min_video_duration" seconds (-1 none); "camera_video_file_size" bytes
 * (-1 none). The flash button cycles the controller's modes. The photo or video is shown in
 * ImageResultActivity / VideoResultActivity; when it is kept there, this screen finishes with
 * RESULT_OK and "output_file_path".
 */
public abstract class CameraBaseActivity<CameraId, SurfaceListener> extends Activity
        implements CameraView<CameraId, SurfaceListener>, View.OnClickListener {

    private static final int REQUEST_PREVIEW = 1;

    protected CameraController<CameraId, SurfaceListener> controller;

    private FrameLayout previewContainer;
    private ImageButton closeButton;
    private ImageButton shutterButton;
    private ImageButton switchButton;
    private ImageButton flashButton;
    private ImageButton sizeButton;
    private TextView durationText;

    private boolean videoMode = false;
    private int quality = 12;
    private File outputFile;
    private boolean qualityApplied = false;

    private long recordStartedAt = 0;
    private final Handler handler = new Handler();

    /**
     * Ticks the duration label once a second while recording and stops at the maximum duration.
     */
    private final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - recordStartedAt) / 1000;
            durationText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            if (getMaxDuration() > 0 && seconds >= getMaxDuration()) {
                controller.start();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        videoMode = intent.getIntExtra("media_action", 102) == 100;
        quality = intent.getIntExtra("camera_media_quality", 12);
        String path = intent.getStringExtra("output_file_path");
        outputFile = path != null ? new File(path) : FileUtils.getMediaDir(this, videoMode ? 2 : 1);

        setContentView(buildViews());
        refreshPreview();
    }

    private View buildViews() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewContainer = new FrameLayout(this);
        root.addView(previewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int size = DisplayUtils.dpToPx(this, 56);
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        flashButton = createButton(android.R.drawable.ic_menu_view, size);
        topBar.addView(flashButton);
        durationText = new TextView(this);
        durationText.setTextColor(Color.WHITE);
        durationText.setGravity(Gravity.CENTER);
        topBar.addView(durationText, new LinearLayout.LayoutParams(0, size, 1));
        sizeButton = createButton(android.R.drawable.ic_menu_preferences, size);
        topBar.addView(sizeButton);
        root.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setGravity(Gravity.CENTER);
        closeButton = createButton(android.R.drawable.ic_menu_close_clear_cancel, size);
        bottomBar.addView(closeButton);
        shutterButton = createButton(android.R.drawable.ic_menu_camera, size * 3 / 2);
        LinearLayout.LayoutParams shutterParams = (LinearLayout.LayoutParams) shutterButton.getLayoutParams();
        shutterParams.leftMargin = shutterParams.rightMargin = size;
        bottomBar.addView(shutterButton);
        switchButton = createButton(android.R.drawable.ic_menu_rotate, size);
        bottomBar.addView(switchButton);
        root.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                size * 2, Gravity.BOTTOM));
        return root;
    }

    private ImageButton createButton(int iconRes, int size) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        button.setOnClickListener(this);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening an open camera does nothing, so a subclass may open it earlier.
        controller.openCamera();
    }

    @Override
    protected void onPause() {
        // A take still running is ended; the video goes to the preview like any other.
        if (controller.getRecordingState() == 2) {
            controller.start();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(recordTick);
    }

    @Override
    protected void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            finish();
        } else if (v == shutterButton) {
            if (!videoMode) {
                controller.setOutputFile(outputFile);
                controller.start();
            } else if (controller.getRecordingState() == 2) {
                int minDuration = getIntent().getIntExtra("min_video_duration", -1);
                if (minDuration > 0 && SystemClock.elapsedRealtime() - recordStartedAt < minDuration * 1000L) {
                    Toast.makeText(this, "视频过短", Toast.LENGTH_SHORT).show();
                } else {
                    controller.start();
                }
            } else {
                controller.setVideoFile(outputFile);
                controller.prepare();
                controller.start();
            }
        } else if (v == switchButton) {
            CameraId next = controller.getBackCameraId();
            if (next != null && next.equals(controller.getCameraId())) {
                next = controller.getFrontCameraId();
            }
            qualityApplied = false;
            controller.setCameraId(next);
        } else if (v == flashButton) {
            controller.nextMode();
        } else if (v == sizeButton) {
            showSizeDialog();
        }
    }

    /**
     * Lists the subclass's size entries. The entry positions follow the subclass order: photos
     * 14, 13, 12, 15; videos 13, 12, 11, with 10 in front while a maximum duration is set.
     */
    private void showSizeDialog() {
        final int[] ids;
        CharSequence[] entries;
        if (videoMode) {
            ids = getMaxDuration() > 0 ? new int[]{10, 13, 12, 11} : new int[]{13, 12, 11};
            entries = getVideoSizeEntries();
        } else {
            ids = new int[]{14, 13, 12, 15};
            entries = getPhotoSizeEntries();
        }
        new AlertDialog.Builder(this)
                .setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quality = ids[which];
                        applyQuality();
                    }
                })
                .show();
    }

    /**
     * Hands the size of the chosen quality to the controller: the profile's frame size for video,
     * the supported picture size for photos.
     */
    private void applyQuality() {
        if (videoMode) {
            CameraId cameraId = controller.getCameraId();
            CamcorderProfile profile = cameraId instanceof String
                    ? Camera2Support.getProfile(quality, (String) cameraId)
                    : Camera2Support.getProfile(quality, cameraId == null ? 0 : ((Integer) cameraId).intValue());
            if (profile != null) {
                controller.setSize(profile.videoFrameWidth, profile.videoFrameHeight);
            }
        } else {
            CameraSize size = controller.getSupportedSize(quality);
            if (size != null && size.getWidth() > 0) {
                controller.setSize(size.getWidth(), size.getHeight());
            }
        }
        qualityApplied = true;
    }

    /**
     * Puts the preview surface in the middle of the screen, scaled to fill the width with the
     * preview's aspect ratio (the preview is sized for landscape; the screen is portrait).
     */
    protected void attachPreviewView(View view, CameraSize previewSize) {
        previewContainer.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (previewSize != null && previewSize.getWidth() > 0 && previewSize.getHeight() > 0) {
            height = (int) ((long) width * Math.max(previewSize.getWidth(), previewSize.getHeight())
                    / Math.min(previewSize.getWidth(), previewSize.getHeight()));
        }
        previewContainer.addView(view, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    @Override
    public void openPreview(CameraId cameraId, CameraSize previewSize, SurfaceListener previewListener) {
        // The requested quality is applied once per opened camera.
        if (!qualityApplied) {
            applyQuality();
        }
        refreshPreview();
    }

    /**
     * Brings the controls in line with the camera: the shutter icon for photo, video or a running
     * take, and the switch button only when there is a front and a back camera.
     */
    protected void refreshPreview() {
        if (shutterButton == null) {
            return;
        }
        boolean recording = controller.getRecordingState() == 2;
        shutterButton.setImageResource(!videoMode ? android.R.drawable.ic_menu_camera
                : recording ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        switchButton.setVisibility(controller.getFrontCameraId() != null && controller.getBackCameraId() != null
                && !recording ? View.VISIBLE : View.INVISIBLE);
        sizeButton.setEnabled(!recording);
        if (!recording) {
            durationText.setText("");
        }
    }

    @Override
    public void onCameraError() {
        Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPhotoTaken(File file) {
        showResult(ImageResultActivity.class, file);
    }

    @Override
    public void onVideoRecordStart() {
        recordStartedAt = SystemClock.elapsedRealtime();
        handler.removeCallbacks(recordTick);
        handler.post(recordTick);
        refreshPreview();
    }

    @Override
    public void onVideoRecordStop(File file) {
        handler.removeCallbacks(recordTick);
        refreshPreview();
        showResult(VideoResultActivity.class, file);
    }

    private void showResult(Class<? extends Activity> activityClass, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        Intent intent = new Intent(this, activityClass);
        intent.setData(Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A kept photo or video ends the camera screen; a discarded one (the preview deletes the
        // file) leaves it open for another take.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("output_file_path", outputFile.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * The "max_video_duration" extra in seconds; -1 when there is none.
     */
    protected int getMaxDuration() {
        return getIntent().getIntExtra("max_video_duration", -1);
    }

    /**
     * The "camera_video_file_size" extra in bytes, put as an int or a long; -1 when there is none.
     */
    protected long getSizeLimit() {
        Object value = getIntent().getExtras() != null ? getIntent().getExtras().get("camera_video_file_size") : null;
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    public abstract void configureTransform(CameraSize sensorSize, CameraSize viewSize);

    protected abstract CharSequence[] getVideoSizeEntries();

    protected abstract CharSequence[] getPhotoSizeEntries();
}
