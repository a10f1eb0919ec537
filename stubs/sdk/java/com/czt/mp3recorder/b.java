// Stand-in for the MP3 recorder of the MP3 recorder library (com.czt.mp3recorder), which no
// package registry serves; the app calls it under these short names. The microphone is a device
// that is not rebuilt here: start/stop only keep the state and the time between them, and stop
// has the encoder thread (a) write that much silence as MP3 to the output file, after which the
// listener is told (from that thread).
package com.czt.mp3recorder;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class b {

    /** d(): idle, or the last take is finished; a new take may start. */
    static final int STATE_IDLE = 1;
    /** d(): recording. */
    static final int STATE_RECORDING = 2;

    private final a.a_2 listener;
    private final File file;
    private int state = STATE_IDLE;
    private long startedAt;

    public b(a.a_2 listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    /** Starts a take; fails when the output file cannot be written. */
    public void b() throws IOException {
        if (state == STATE_RECORDING) {
            return;
        }
        new FileOutputStream(file).close();
        startedAt = SystemClock.elapsedRealtime();
        state = STATE_RECORDING;
    }

    /** Stops the take; the file is complete when the listener is told. */
    public void c() {
        if (state != STATE_RECORDING) {
            return;
        }
        long durationMs = SystemClock.elapsedRealtime() - startedAt;
        state = STATE_IDLE;
        new a(file, durationMs, listener).start();
    }

    public int d() {
        return state;
    }
}
