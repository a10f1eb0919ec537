/*
 * Holds a resolution as display text such as "1920 x 1080", together with an id given by the
 * caller. It exposes that text as a CharSequence by passing every method through to the string.
 */
package com.solbetec.media.camera.ui.labels;

import com.solbetec.media.camera.utils.CameraSize;

public class SizeLabel implements CharSequence {

    private int id;
    private String text;

    public SizeLabel(int id, CameraSize size) {
        this.id = id;
        this.text = String.valueOf(size.getWidth()) + " x " + String.valueOf(size.getHeight());
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
