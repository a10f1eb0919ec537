/*
 * Custom control layer for an ExoPlayer. It inflates its own layout, routes the play/pause, back
 * and time bar events to this view, and overrides the base class's update hooks to redraw the play
 * label, progress text, ad markers and seek enablement. updateProgress sums window durations into
 * durationMs and reschedules itself through updateProgressAction while the player is in neither
 * state 1 nor state 4; onScrubMove reads that stored duration. playPending links onClick and
 * onPlayerStateChanged: pressing play after the end seeks to zero and sets it, and reaching state
 * 3 later starts playback and clears it. Battery, network and clock views change only when callers
 * invoke updateBattery, updateNetState and updateClock.
 */
package com.solbetec.media.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.solbetec.R;
import com.solbetec.util.DateFormatter;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;

import java.util.Arrays;

public class VideoControllerLayer extends PlaybackControlView
{
    private final ImageButton playPauseButton;
    private final TextView playWord;
    private final TextView positionDurationText;
    private final TimeBar progressBar;

    private final Button netStateButton;
    private final TextView clockText;
    private final ImageButton backButton;
    private final ImageView batteryIcon;
    private final View batteryView;

    /**
     * Set when play is pressed after playback reached state 4 and a seek to 0 was issued;
     * onPlayerStateChanged clears it once state 3 arrives and resumes playback.
     */
    private boolean playPending = false;

    /**
     * Total of window durations from the last updateProgress() pass; 0 until then. onScrubMove reuses it so the
     * label keeps the latest total.
     */
    private long durationMs = 0;

    public VideoControllerLayer(Context context)
    {
        this(context, null);
    }

    public VideoControllerLayer(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VideoControllerLayer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.exoplayer_video_control_layer, this);
        // Children get focus before this layout, which lets requestPlayPauseFocus() move focus to the play/pause
        // button.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        playPauseButton = (ImageButton)findViewById(R.id.exo_play_or_pause);
        playPauseButton.setOnClickListener(this);
        playWord = (TextView) findViewById(R.id.tv_play);
        positionDurationText = (TextView) findViewById(R.id.exo_position_and_duration);

        backButton = (ImageButton)findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        netStateButton = (Button) findViewById(R.id.btn_net_state);
        // Gives the network label a rounded translucent background with 4 dp corners, converted to
        // pixels for this display.
        int color = ContextCompat.getColor(context, R.color.material_translucent_white_200);
        Drawable bg = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(context, 4.0F), color);
        netStateButton.setBackground(bg);
        // Called after netStateButton is assigned, so the label shows the current network name as
        // soon as the view is built.
        updateNetState();

        batteryIcon = (ImageView)findViewById(R.id.iv_battery_power_on);
        batteryView = findViewById(R.id.battery_power_view);

        clockText = (TextView)findViewById(R.id.tv_time);

        // The progress bar id comes from the library's resource class, not com.solbetec.R.
        // findViewById returns null if the id is absent, and addListener would then throw.
        progressBar = (TimeBar) findViewById(com.google.android.exoplayer2.ui.R.id.exo_progress);
        progressBar.addListener(this);
    }

    /**
     * Reads status, level and scale from a battery Intent's BatteryManager extras; a charging
     * status shows the charging icon, and any other status shows a bar whose width follows the
     * charge level.
     */
    public void updateBattery(Intent intent)
    {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

        // battery
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        if(status == BatteryManager.BATTERY_STATUS_CHARGING)
        {
            batteryIcon.setVisibility(View.VISIBLE);
            batteryView.setVisibility(View.GONE);
        }
        else
        {
            batteryIcon.setVisibility(View.GONE);
            batteryView.setVisibility(View.VISIBLE);

            // Width is the charge fraction of an 18 dp bar: level 50 of scale 100 gives 0.5 × 18 =
            // 9 dp, then converted to pixels.
            float w = (float)level/(float)scale*18;// full length: 18DP
            batteryView.getLayoutParams().width = DisplayUtils.dpToPx(getContext(), w);
            // Changing the LayoutParams width takes effect only after a new layout pass, which
            // requestLayout asks for.
            batteryView.requestLayout();
        }
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position)
    {
        super.onScrubMove(timeBar, position);
        // While dragging, updateProgress leaves the text alone, so this is where the label is
        // written; it pairs the scrub position with the total from the last updateProgress pass.
        String ps = Util.getStringForTime(formatBuilder, formatter, position);
        String ds = Util.getStringForTime(formatBuilder, formatter, durationMs);
        positionDurationText.setText(ps + "/" + ds);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        super.onPlayerStateChanged(playWhenReady, playbackState);
        // pause at the end, resume after a replay seek once ready
        if (playbackState == 4)
        {
            // After this, getPlayWhenReady is false, so updatePlayPauseButton picks the play image
            // and a press takes onClick's replay branch.
            player.setPlayWhenReady(false);
        }
        else if(playbackState == 3 && playPending)
        {
            player.setPlayWhenReady(true);
            // Cleared so that later ready states, such as after a seek or rebuffer, do not force
            // playback on again.
            playPending = false;
        }
    }

    @Override
    protected void updatePlayPauseButton()
    {
        // Returns early while hidden or detached, so the icon and label can be stale until the
        // next call.
        if (!isVisible() || !isAttachedToWindow)
        {
            return;
        }

        // The icon and label follow getPlayWhenReady rather than whether media is actually
        // advancing, so a buffering player with playWhenReady set still shows pause.
        boolean playing = player != null && player.getPlayWhenReady();

        playPauseButton.setImageResource(playing ? R.drawable.exo_controls_pause : R.drawable.exo_controls_play);
        playWord.setText(playing ? "暂停" : "播放");
        // Focus returns to play/pause on every refresh, which keeps key input on that button.
        requestPlayPauseFocus();
    }

    /**
     * The empty body means no repeat-mode button state is updated here.
     */
    @Override
    protected void updateRepeatModeButton()
    {

    }

    @Override
    protected void updateProgress()
    {
        // An early return also skips the rescheduling at the end, so the periodic refresh stops
        // until updateProgress is called again.
        if (!isVisible() || !isAttachedToWindow)
        {
            return;
        }

        long position = 0;
        long bufferedPosition = 0;
        // Reset each pass, so a null player or empty timeline leaves the total at 0.
        durationMs = 0;

        if (player != null) {
            // Despite the Ms suffix, these two hold summed microseconds until the usToMs
            // conversions after the loop.
            long windowStartTimeMs = 0;
            long periodStartTimeMs = 0;
            // Count of ad markers written into adGroupTimesMs this pass; entries past it are left
            // from earlier passes.
            int adGroupCount = 0;

            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty())
            {
                int currentWindowIndex = player.getCurrentMediaItemIndex();
                // With multiWindowTimeBar set every window is summed into one timeline; otherwise only the
                // current window counts.
                int firstWindowIndex = multiWindowTimeBar ? 0 : currentWindowIndex;
                int lastWindowIndex = multiWindowTimeBar ? (timeline.getWindowCount() - 1) : currentWindowIndex;
                for (int i = firstWindowIndex; i <= lastWindowIndex; i++)
                {
                    if (i == currentWindowIndex) {
                        // Captured before window i's duration is added, so it is the sum of
                        // earlier windows: with windows of 30 s and 60 s and current index 1, it
                        // becomes 30 s.
                        periodStartTimeMs = windowStartTimeMs;
                    }
                    timeline.getWindow(i, window);

                    // On this sentinel duration summing stops; the assertion requires multiWindowTimeBar to be
                    // false here.
                    if (window.durationUs == -9223372036854775807L) {
                        com.google.android.exoplayer2.util.Assertions.checkState(!multiWindowTimeBar);
                        break;
                    }
                    // Each period in the window contributes its ad groups, placed at their time
                    // relative to the window.
                    for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
                        timeline.getPeriod(j, period);
                        int periodAdGroupCount = period.getAdGroupCount();
                        for (int adGroupIndex = 0; adGroupIndex < periodAdGroupCount; adGroupIndex++) {

                            long adGroupTimeUs = period.getAdGroupTimeUs(adGroupIndex);
                            if (adGroupTimeUs == Long.MIN_VALUE) {
                                if (period.durationUs == -9223372036854775807L) {
                                    // We don't know when the last ad will be played, so leave the last ad group
                                    // out of the progress bar.
                                    continue;
                                } else {
                                    // Place a marker for the end of the period.
                                    adGroupTimeUs = period.durationUs;
                                }
                            }

                            // This value is in microseconds: the ad time plus the period's offset
                            // in the window, kept only if it falls inside the window.
                            long adGroupTimeMs = adGroupTimeUs + period.getPositionInWindowUs();
                            if (adGroupTimeMs >= 0 && adGroupTimeMs <= window.durationUs) {
                                // When full, both arrays double, starting from length 1 (0 → 1 → 2
                                // → 4), and playedAdGroups grows in step so the indices stay
                                // aligned.
                                if (adGroupCount == adGroupTimesMs.length) {
                                    int newLength = adGroupTimesMs.length == 0 ? 1
                                            : adGroupTimesMs.length * 2;
                                    adGroupTimesMs = Arrays
                                            .copyOf(adGroupTimesMs, newLength);
                                    playedAdGroups = Arrays
                                            .copyOf(playedAdGroups, newLength);
                                }
                                // Adding the earlier windows' total shifts the marker onto the
                                // combined timeline before converting to milliseconds.
                                adGroupTimesMs[adGroupCount] = C.usToMs(adGroupTimeMs
                                        + windowStartTimeMs);
                                playedAdGroups[adGroupCount] = period
                                        .hasPlayedAdGroup(adGroupIndex);
                                adGroupCount++;
                            }
                        }
                    }
                    windowStartTimeMs += window.durationUs;
                }
            }
            // A break on the sentinel leaves the total at what was summed before it, which is 0
            // when only one window is counted.
            durationMs = C.usToMs(windowStartTimeMs);

            periodStartTimeMs = C.usToMs(periodStartTimeMs);
            // During an ad the content position is shown and buffering is pinned to it, so the bar
            // tracks the main content rather than the ad.
            if (player.isPlayingAd())
            {
                position = periodStartTimeMs + player.getContentPosition();
                bufferedPosition = position;
            }
            else
            {
                position = periodStartTimeMs + player.getCurrentPosition();
                bufferedPosition = periodStartTimeMs + player.getBufferedPosition();
            }

            if (progressBar != null) {
                // Collect TimelineTimeMs for drawing ad markers.
                int extraTimelineTimesRowCount = extraAdGroupTimesMs.length;
                int segmentTimesRowCount = adGroupCount + extraTimelineTimesRowCount;
                // Extra times from extraAdGroupTimesMs and extraPlayedAdGroups are appended after the ad groups; arrays grow only when
                // too short.
                if (segmentTimesRowCount > adGroupTimesMs.length) {
                    adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, segmentTimesRowCount);
                    playedAdGroups = Arrays.copyOf(playedAdGroups, segmentTimesRowCount);
                }
                System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, adGroupCount,
                        extraTimelineTimesRowCount);
                System.arraycopy(extraPlayedAdGroups, 0, playedAdGroups, adGroupCount,
                        extraTimelineTimesRowCount);
                // Only the first segmentTimesRowCount entries are passed; later slots may hold
                // values from earlier passes.
                progressBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, segmentTimesRowCount);
            }
        }
        // Skipped while scrubbing so the text written by onScrubMove is not overwritten.
        if (!this.scrubbing) {
            String ps = Util.getStringForTime(formatBuilder, formatter, position);
            String ds = Util.getStringForTime(formatBuilder, formatter, durationMs);
            positionDurationText.setText(ps + "/" + ds);
        }
        if (progressBar != null) {
            progressBar.setPosition(position);
            progressBar.setBufferedPosition(bufferedPosition);
            progressBar.setDuration(durationMs);
        }

        // Cancel any pending updates and schedule a new one if necessary.
        removeCallbacks(updateProgressAction);
        // A null player counts as state 1, so no further update is scheduled.
        int playbackState = player == null ? 1 : player.getPlaybackState();
        if (playbackState != 1 && playbackState != 4) {
            long delayMs;
            if (player.getPlayWhenReady() && playbackState == 3) {
                // While playing, the refresh aligns to the next whole second of position: at
                // 12,850 ms the gap is 150 ms, under 200, so the delay becomes 1,150 ms; at 12,300
                // ms it is 700 ms.
                long mediaTime = 1000 - position % 1000;
                delayMs = mediaTime < 200 ? 1000 + mediaTime : mediaTime;
            } else {
                // Paused or buffering playback refreshes once a second.
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    @Override
    protected void updateNavigation()
    {
        if (!isVisible() || !isAttachedToWindow)
        {
            return;
        }

        // Seeking stays disabled without a player or timeline, so the bar is disabled then.
        boolean enableSeeking = false;
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean hasWindows = timeline != null && !timeline.isEmpty();
        if (hasWindows)
        {
            timeline.getWindow(player.getCurrentMediaItemIndex(), window);
            enableSeeking = window.isSeekable;
            // The whole control layer hides while an ad is playing.
            if(player.isPlayingAd())
            {
                hide();
            }
        }
        if(progressBar != null)
        {
            progressBar.setEnabled(enableSeeking);
        }
    }

    @Override
    protected void requestPlayPauseFocus()
    {
        playPauseButton.requestFocus();
    }

    public void updateNetState()
    {
        if(netStateButton != null)
        {
            // Shows the name NetworkUtil reports for the current connection; nothing here listens
            // for network changes, so callers must call this again.
            netStateButton.setText(NetworkUtil.getNetworkStateName(getContext()));
        }
    }

    public void updateClock()
    {
        // The formatted HH:mm text is compared first, so a post happens only when the minute
        // changes; View.post runs the setText on the UI thread.
        final String timeStr = DateFormatter.format("HH:mm", System.currentTimeMillis());
        if(clockText != null && !timeStr.equals(clockText.getText().toString()))
        {
            clockText.post(new Runnable() {
                @Override
                public void run() {
                    clockText.setText(timeStr);
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == backButton)
        {
            // Finishes the host only when the view's context is itself an Activity; with any other
            // context a back press does nothing.
            if(getContext() instanceof Activity)
            {
                ((Activity) getContext()).finish();
            }
        }
        else if (view == playPauseButton && player != null)
        {
            // A press after the end seeks to 0 and sets playPending instead of toggling, because
            // playWhenReady was cleared there; onPlayerStateChanged resumes playback once ready.
            if (player.getPlaybackState() == 4)
            {
                player.seekTo(0L);
                playPending = true;
            }
            else
            {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        }
        // Any click, including back, restarts the auto-hide timer.
        hideAfterTimeout();
    }
}
