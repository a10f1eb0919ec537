package com.solbetec.media.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.TimeBar;

import java.util.Formatter;
import java.util.Locale;

/**
 * Base of the player control layers. It holds the player, keeps itself up to date from the
 * player's events and the time bar, and shows and hides itself: a tap on the hidden layer shows
 * it, a tap on its empty area hides it, and it hides itself showTimeoutMs after the last use.
 * While hidden it stays in place fully transparent, so the tap that shows it again reaches it.
 *
 * The subclass builds its own views and fills the update hooks (play/pause button, repeat mode,
 * progress, navigation, focus); they run only while the layer is visible and attached, and all of
 * them run on show and when the player is set.
 */
public class PlaybackControlView extends FrameLayout
        implements View.OnClickListener, Player.Listener, TimeBar.OnScrubListener {

    private static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    protected Player player;
    protected final StringBuilder formatBuilder = new StringBuilder();
    protected final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    protected boolean isAttachedToWindow;
    /** When set, the progress covers every window of the timeline instead of the current one. */
    protected boolean multiWindowTimeBar;
    /** Set while the time bar is being dragged. */
    protected boolean scrubbing;
    protected long[] adGroupTimesMs = new long[0];
    protected boolean[] playedAdGroups = new boolean[0];
    protected long[] extraAdGroupTimesMs = new long[0];
    protected boolean[] extraPlayedAdGroups = new boolean[0];
    protected final Timeline.Period period = new Timeline.Period();
    protected final Timeline.Window window = new Timeline.Window();

    protected final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private long hideAtMs = C.TIME_UNSET;
    private boolean visible = true;

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * The player to control; null detaches the current one.
     */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
        updateAll();
    }

    /**
     * Shows the layer and starts the timeout that hides it again.
     */
    public void show() {
        if (!isVisible()) {
            visible = true;
            setAlpha(1f);
            updateAll();
            requestPlayPauseFocus();
        }
        hideAfterTimeout();
    }

    /**
     * Hides the layer (see the class comment) and stops the progress updates.
     */
    public void hide() {
        if (isVisible()) {
            visible = false;
            setAlpha(0f);
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = C.TIME_UNSET;
        }
    }

    public boolean isVisible() {
        return visible && getVisibility() == VISIBLE;
    }

    /**
     * Milliseconds the layer stays after the last use; 0 or less keeps it shown.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    protected void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (isAttachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = C.TIME_UNSET;
        }
    }

    protected void updateAll() {
        updatePlayPauseButton();
        updateNavigation();
        updateRepeatModeButton();
        updateProgress();
    }

    /** Hook: show play or pause for the player's state. */
    protected void updatePlayPauseButton() {
    }

    /** Hook: show the player's repeat mode. */
    protected void updateRepeatModeButton() {
    }

    /** Hook: show position, buffered position and duration, and post the next update. */
    protected void updateProgress() {
    }

    /** Hook: enable seeking and the window navigation the timeline allows. */
    protected void updateNavigation() {
    }

    /** Hook: give the focus to the play/pause control. */
    protected void requestPlayPauseFocus() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        if (hideAtMs != C.TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While hidden every touch belongs to the layer itself, so the controls cannot be hit.
        return !isVisible() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isVisible()) {
                hide();
            } else {
                show();
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        hideAfterTimeout();
    }

    // Player.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updatePlayPauseButton();
        updateProgress();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        updateRepeatModeButton();
        updateNavigation();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateNavigation();
        updateProgress();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        updateNavigation();
        updateProgress();
    }

    // TimeBar.OnScrubListener

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        removeCallbacks(hideAction);
        scrubbing = true;
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        scrubbing = false;
        if (!canceled && player != null) {
            seekToTimeBarPosition(position);
        }
        hideAfterTimeout();
    }

    /**
     * With a multi-window time bar the position is on the whole timeline, so the window it falls
     * in is found first.
     */
    private void seekToTimeBarPosition(long positionMs) {
        Timeline timeline = player.getCurrentTimeline();
        if (multiWindowTimeBar && !timeline.isEmpty()) {
            int windowCount = timeline.getWindowCount();
            int windowIndex = 0;
            while (true) {
                long windowDurationMs = timeline.getWindow(windowIndex, window).getDurationMs();
                if (positionMs < windowDurationMs || windowIndex == windowCount - 1) {
                    break;
                }
                positionMs -= windowDurationMs;
                windowIndex++;
            }
            player.seekTo(windowIndex, positionMs);
        } else {
            player.seekTo(positionMs);
        }
    }
}
