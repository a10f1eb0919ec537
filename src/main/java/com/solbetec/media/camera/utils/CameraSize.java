package com.solbetec.media.camera.utils;

/**
 * A width and height in pixels (a preview, picture or video size, or a view's size). Immutable.
 */
public class CameraSize {

    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
