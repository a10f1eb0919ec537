/*
 * Builds the launch intent for the camera screen, choosing Camera2Activity when Camera2Support
 * reports support and Camera1Activity otherwise, and always attaches the same fixed set of extras.
 */
package com.solbetec.media.camera;

import android.content.Context;
import android.content.Intent;

import com.solbetec.media.camera.utils.Camera2Support;
import com.solbetec.media.camera.ui.camera.Camera1Activity;
import com.solbetec.media.camera.ui.camera2.Camera2Activity;

public class CameraIntents {
    /**
     * Private so the class only serves its static builder.
     */
    private CameraIntents() {
    }

    public static Intent buildIntent(Context context) {
        Intent intent = null;
        if (Camera2Support.isSupported(context))
            intent = new Intent(context, Camera2Activity.class);
        else
            intent = new Intent(context, Camera1Activity.class);

        // The video file size and both duration extras are all passed as -1.
        intent.putExtra("media_action", 102)
                .putExtra("media_result_behaviour", 1)
                .putExtra("camera_media_quality", 0x0C)
                .putExtra("camera_video_file_size", -1)
                .putExtra("max_video_duration", -1)
                .putExtra("min_video_duration", -1)
                .putExtra("camera_flash_mode", 3);
        return intent;
    }


}
