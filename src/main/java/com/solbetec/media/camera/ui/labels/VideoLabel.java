/*
 * Builds the display text for a video option from a profile's frame size and a duration in
 * seconds. It serves that text as a CharSequence by passing every method through to the string.
 */
package com.solbetec.media.camera.ui.labels;

import android.media.CamcorderProfile;

import java.util.concurrent.TimeUnit;

public class VideoLabel implements CharSequence {

    private int id;
    private String text;

    public VideoLabel(int id, CamcorderProfile profile, double duration) {
        this.id = id;
        // The duration is cut to whole seconds and split into minutes and seconds, with values
        // below 10 zero-padded: 125.7 gives 2 and 5, shown as 02:05.
        long mins = TimeUnit.SECONDS.toMinutes((long)duration);
        long secs = (long)duration - 60 * mins;
        // Id 10 ignores the profile and always shows the duration, even when it is zero.
        if (id == 10) {
            this.text = "Auto , (" + (mins >= 10 ? mins : "0" + mins)
                    + ":" + (secs >= 10 ? secs : "0" + secs) + " min)";
        }
        else {
            // Other ids show width x height and add the duration only when it is positive.
            this.text = String.valueOf(profile.videoFrameWidth)
                    + " x " + String.valueOf(profile.videoFrameHeight)
                    + (duration <= 0 ? "" : ", (" + (mins >= 10 ? mins : "0" + mins) + ":"
                    + (secs >= 10 ? secs : "0" + secs) + " min)");

        }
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
