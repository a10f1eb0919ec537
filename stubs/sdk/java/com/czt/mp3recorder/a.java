// Stand-in for the encoder thread of the MP3 recorder library (com.czt.mp3recorder), which no
// package registry serves; the app calls it under these short names. There is no microphone and
// no LAME encoder here: the thread writes silence of the recorded length as plain MPEG-1 Layer III
// frames (mono, 44.1 kHz, 128 kbit/s) and then tells the listener that the file is complete.
package com.czt.mp3recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class a extends Thread {

    /** Told once the MP3 file has been written completely after a stop; called on this thread. */
    public interface a_2 {
        void a();
    }

    /** One frame: 4 header bytes, then side information and main data all zero (silence). */
    private static final int FRAME_LENGTH = 417;
    /** 1152 samples per frame at 44100 Hz. */
    private static final double FRAMES_PER_SECOND = 44100.0 / 1152.0;

    private final File file;
    private final long durationMs;
    private final a_2 listener;

    a(File file, long durationMs, a_2 listener) {
        super("mp3recorder-encoder");
        this.file = file;
        this.durationMs = durationMs;
        this.listener = listener;
    }

    @Override
    public void run() {
        int frames = Math.max(1, (int) Math.ceil(durationMs / 1000.0 * FRAMES_PER_SECOND));
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
        frame[3] = (byte) 0xC0; // mono
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (listener != null) {
            listener.a();
        }
    }
}
