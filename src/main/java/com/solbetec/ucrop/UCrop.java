package com.solbetec.ucrop;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts UCropActivity to crop an image into a file:
 *
 *     UCrop.of(source, destination).withAspectRatio(1, 1).withMaxResultSize(600, 600)
 *             .withOptions(options).start(activity, fragment, requestCode);
 *
 * The fragment gets RESULT_OK with the cropped image's Uri (getOutput), or result code 96
 * (RESULT_ERROR) with the Throwable under "android.support.compat.Error" (EXTRA_ERROR).
 */
public class UCrop {

    static final int RESULT_ERROR = 96;

    private static final String EXTRA_PREFIX = "android.support.compat";

    static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    /**
     * The callers read this key as the literal "android.support.compat.Error".
     */
    static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";

    static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = EXTRA_PREFIX + ".MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = EXTRA_PREFIX + ".MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * The crop frame starts at x:y; 0 for either leaves the proportions to the user.
     */
    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /**
     * The result is scaled down to fit width x height; 0 means no limit.
     */
    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.getOptionBundle());
        return this;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(extras);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /**
     * Look and output format of the crop screen.
     */
    public static class Options {

        static final String EXTRA_TOOLBAR_COLOR = EXTRA_PREFIX + ".ToolbarColor";
        static final String EXTRA_STATUS_BAR_COLOR = EXTRA_PREFIX + ".StatusBarColor";
        static final String EXTRA_TOOLBAR_WIDGET_COLOR = EXTRA_PREFIX + ".ToolbarWidgetColor";
        static final String EXTRA_ACTIVE_WIDGET_COLOR = EXTRA_PREFIX + ".ActiveWidgetColor";
        static final String EXTRA_COMPRESSION_FORMAT = EXTRA_PREFIX + ".CompressionFormat";
        static final String EXTRA_COMPRESSION_QUALITY = EXTRA_PREFIX + ".CompressionQuality";
        static final String EXTRA_FREE_STYLE_CROP = EXTRA_PREFIX + ".FreeStyleCrop";

        private final Bundle optionBundle = new Bundle();

        public Options() {
        }

        Bundle getOptionBundle() {
            return optionBundle;
        }

        public void setToolbarColor(int color) {
            optionBundle.putInt(EXTRA_TOOLBAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            optionBundle.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }

        /**
         * Colour of the toolbar's title and buttons.
         */
        public void setToolbarWidgetColor(int color) {
            optionBundle.putInt(EXTRA_TOOLBAR_WIDGET_COLOR, color);
        }

        /**
         * Colour of the crop frame.
         */
        public void setActiveWidgetColor(int color) {
            optionBundle.putInt(EXTRA_ACTIVE_WIDGET_COLOR, color);
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionBundle.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        public void setCompressionQuality(int quality) {
            optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        /**
         * When enabled the frame can be resized to any proportions.
         */
        public void setFreeStyleCropEnabled(boolean enabled) {
            optionBundle.putBoolean(EXTRA_FREE_STYLE_CROP, enabled);
        }
    }
}
