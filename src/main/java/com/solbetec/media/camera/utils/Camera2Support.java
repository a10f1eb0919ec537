package com.solbetec.media.camera.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Build;

/**
 * Static helpers for choosing the camera API and the recording profile. Quality ids: 10 auto,
 * 11 low (480p), 12 medium (720p), 13 high (1080p), 14 highest, 15 lowest.
 */
public class Camera2Support {

    private Camera2Support() {
    }

    /**
     * True when the Camera2 API can be used: API 21 or later, at least one camera, and no camera
     * that only offers the legacy hardware level.
     */
    public static boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        return isSupported21(context);
    }

    @TargetApi(21)
    private static boolean isSupported21(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return false;
            }
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The recording profile for a quality id on a Camera2 camera id (a number as text).
     */
    public static CamcorderProfile getProfile(int quality, String cameraId) {
        int id = 0;
        try {
            id = Integer.parseInt(cameraId);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        return getProfile(quality, id);
    }

    /**
     * The recording profile for a quality id. When the camera has no profile of that size, the
     * next smaller one is taken; null when the camera has no profile at all.
     */
    public static CamcorderProfile getProfile(int quality, int cameraId) {
        int[] order;
        switch (quality) {
            case 13:
                order = new int[]{CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
                        CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_LOW};
                break;
            case 12:
                order = new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
                        CamcorderProfile.QUALITY_LOW};
                break;
            case 11:
                order = new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_LOW};
                break;
            case 15:
                order = new int[]{CamcorderProfile.QUALITY_LOW};
                break;
            default: // 10 auto and 14 highest
                order = new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW};
                break;
        }
        for (int q : order) {
            if (CamcorderProfile.hasProfile(cameraId, q)) {
                return CamcorderProfile.get(cameraId, q);
            }
        }
        return null;
    }

    /**
     * Seconds of video the profile records within sizeLimit bytes; 0 when there is no limit
     * (sizeLimit 0 or less) or no profile.
     */
    public static double calculateDuration(CamcorderProfile profile, long sizeLimit) {
        if (profile == null || sizeLimit <= 0) {
            return 0;
        }
        long bitsPerSecond = (long) profile.videoBitRate + profile.audioBitRate;
        if (bitsPerSecond <= 0) {
            return 0;
        }
        return sizeLimit * 8.0 / bitsPerSecond;
    }
}
