/*
 * Turns each event into a tagged log line, written with Log.e for player errors, audio underruns
 * and load errors and Log.d otherwise. Many lines carry sessionTime, the seconds since
 * construction to two decimals; ExoPlayerActivity makes a new instance with each player, so these
 * times restart with every player. onTracksChanged combines the reported track groups with the
 * selector's mapping to list each track and each renderer left only with tracks it cannot play.
 */
package com.solbetec.media.player;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Writes the player's and the media sources' events to the log (tag "PlayerEventListener"), with
 * the seconds since it was made. Registered on the player as its analytics listener and on each
 * media source as its event listener. The track selector tells which renderers the tracks could
 * not be played by.
 */
public class PlayerEventListener implements AnalyticsListener, MediaSourceEventListener {

    private static final String TAG = "PlayerEventListener";
    /**
     * Locale.US fixes the decimal separator to '.', whatever the device locale.
     */
    private static final NumberFormat TIME_FORMAT = NumberFormat.getInstance(Locale.US);

    static {
        // Always exactly two fraction digits and no grouping: 1234.5 s prints "1234.50", not
        // "1,234.5".
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }

    private final MappingTrackSelector trackSelector;
    /**
     * elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the session
     * times only grow.
     */
    private final long startTimeMs;

    public PlayerEventListener(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        startTimeMs = SystemClock.elapsedRealtime();
    }

    private String sessionTime() {
        // Milliseconds are turned into seconds before formatting: 1500 ms elapsed gives 1.5f,
        // printed "1.50".
        return TIME_FORMAT.format((SystemClock.elapsedRealtime() - startTimeMs) / 1000f);
    }

    private static String stateString(int state) {
        switch (state) {
            case 1: return "IDLE";
            case 2: return "BUFFERING";
            case 3: return "READY";
            case 4: return "ENDED";
            // Any state outside 1 to 4 prints "?".
            default: return "?";
        }
    }

    // AnalyticsListener

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        Log.d(TAG, "state [" + sessionTime() + ", " + stateString(state) + "]");
    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {
        Log.d(TAG, "positionDiscontinuity [" + reason + "]");
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        Log.e(TAG, "playerFailed [" + sessionTime() + "]", error);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // The selector has no mapping before its first selection, and then only an empty list is
        // logged.
        if (mappedTrackInfo == null) {
            Log.d(TAG, "Tracks []");
            return;
        }
        Log.d(TAG, "Tracks [");
        for (int i = 0; i < tracks.getGroups().size(); i++) {
            Tracks.Group group = tracks.getGroups().get(i);
            for (int j = 0; j < group.length; j++) {
                // One line per track: "[X]" if selected, else "[ ]", then its format, then ",
                // unsupported" if it cannot be played.
                Log.d(TAG, "    " + (group.isTrackSelected(j) ? "[X]" : "[ ]") + " "
                        + Format.toLogString(group.getTrackFormat(j))
                        + (group.isTrackSupported(j) ? "" : ", unsupported"));
            }
        }
        // Then each renderer, by index and name, whose tracks were all unsupported.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererSupport(i)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                Log.d(TAG, "    renderer " + i + " (" + mappedTrackInfo.getRendererName(i) + "): unsupported tracks");
            }
        }
        Log.d(TAG, "]");
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        Log.d(TAG, "onMetadata [");
        for (int i = 0; i < metadata.length(); i++) {
            // Each metadata entry goes on its own line through its toString.
            Log.d(TAG, "    " + metadata.get(i));
        }
        Log.d(TAG, "]");
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        Log.d(TAG, "audioDecoderInitialized [" + sessionTime() + ", " + decoderName + "]");
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // An underrun means the audio output ran out of data, which is audible, so it is logged as
        // an error with the buffer size in bytes and milliseconds.
        Log.e(TAG, "audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs + "]");
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        Log.d(TAG, "videoDecoderInitialized [" + sessionTime() + ", " + decoderName + "]");
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        Log.d(TAG, "droppedFrames [" + sessionTime() + ", " + droppedFrames + "]");
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        Log.d(TAG, "videoSizeChanged [" + videoSize.width + ", " + videoSize.height + "]");
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        // output is the surface or other object the frame was rendered to, printed through its
        // toString.
        Log.d(TAG, "renderedFirstFrame [" + output + "]");
    }

    // MediaSourceEventListener

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Every load error is logged with its stack trace, whether or not the load was canceled.
        Log.e(TAG, "internalError [" + sessionTime() + ", loadError]", error);
    }
}
