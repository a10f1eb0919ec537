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

import com.google.android.exoplayer2.b_2;
import com.google.android.exoplayer2.k.w;
import com.google.android.exoplayer2.ui.c;
import com.google.android.exoplayer2.ui.f;
import com.google.android.exoplayer2.x;
import com.solbetec.AppResource;
import com.solbetec.util.DateFormatter;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;

import java.util.Arrays;

/**
 * Controller overlay that inflates its own layout, adds back, network, clock and battery views,
 * and shows position and duration together as "position/duration" in one text view.
 */
public class VideoControllerLayer extends c
{
    private final ImageButton playPauseButton;
    private final TextView positionDurationText;
    private final f progressBar;

    private final Button netStateButton;
    private final TextView clockText;
    private final ImageButton backButton;
    private final ImageView batteryIcon;
    private final View batteryView;

    /**
     * Set when play is pressed at the end; once state 3 is reached playback starts and the flag is
     * cleared, so play begins only after the seek to 0 has landed.
     */
    private boolean playPending = false;

    /**
     * Total of window durations from the last d() pass; 0 until then. a(f, long) reuses it so the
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
        LayoutInflater.from(context).inflate(AppResource.layout.exoplayer_video_control_layer, this);
        // Children get focus before this layout, which lets f() move focus to the play/pause
        // button.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        playPauseButton = (ImageButton)findViewById(AppResource.id.exo_play_or_pause);
        playPauseButton.setOnClickListener(this);
        positionDurationText = (TextView) findViewById(AppResource.id.exo_position_and_duration);

        backButton = (ImageButton)findViewById(AppResource.id.ib_back);
        backButton.setOnClickListener(this);
        netStateButton = (Button) findViewById(AppResource.id.btn_net_state);
        int color = ContextCompat.getColor(context, AppResource.color.material_translucent_white_200);
        Drawable bg = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(context, 4.0F), color);
        netStateButton.setBackground(bg);
        updateNetState();

        batteryIcon = (ImageView)findViewById(AppResource.id.iv_battery_power_on);
        batteryView = findViewById(AppResource.id.battery_power_view);

        clockText = (TextView)findViewById(AppResource.id.tv_time);

        // The progress bar id comes from the library's resource class, not AppResource.
        // findViewById returns null if the id is absent, and setListener would then throw.
        progressBar = (f) findViewById(com.google.android.exoplayer2.ui.d.c.exo_progress);
        progressBar.setListener(this);
    }

    public void updateBattery(Intent intent)
    {
        // A missing status defaults to 0 and is shown as not charging.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

        // battery
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // Scale defaults to 1 so a missing extra does not divide by zero.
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

            // Bar width scales to 18 dp at full level, e.g. level 50 of scale 100 gives 9 dp.
            float w = (float)level/(float)scale*18;// full length: 18DP
            batteryView.getLayoutParams().width = DisplayUtils.dpToPx(getContext(), w);
        }
    }

    @Override
    public void a(f timeBar, long position)
    {
        super.a(timeBar, position);
        // During scrubbing the label follows the dragged position against the last computed
        // duration.
        String ps = w.a(d_3, e_3, position);
        String ds = w.a(d_3, e_3, durationMs);
        positionDurationText.setText(ps + "/" + ds);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState)
    {
        super.a(playWhenReady, playbackState);
        // pause at the end, resume after a replay seek once ready
        if (playbackState == 4)
        {
            c_3.a(false);
        }
        else if(playbackState == 3 && playPending)
        {
            c_3.a(true);
            // Cleared after resuming so later ready transitions do not restart playback.
            playPending = false;
        }
    }

    @Override
    protected void b()
    {
        if (!i() || !f_3)
        {
            return;
        }

        boolean playing = c_3 != null && c_3.b();

        playPauseButton.setImageResource(playing ? AppResource.drawable.exo_controls_pause : AppResource.drawable.exo_controls_play);
        f();
    }

    /**
     * Empty override: the base implementation is not run.
     */
    @Override
    protected void c()
    {

    }

    @Override
    protected void d()
    {
        if (!i() || !f_3)
        {
            return;
        }

        long position = 0;
        long bufferedPosition = 0;
        // Reset so a null player or empty timeline shows 0.
        durationMs = 0;

        if (c_3 != null) {
            long windowStartTimeMs = 0;
            long periodStartTimeMs = 0;
            int adGroupCount = 0;

            x timeline = c_3.l();
            if (!timeline.a())
            {
                int currentWindowIndex = c_3.e();
                // With h_3 set every window is summed into one timeline; otherwise only the
                // current window counts.
                int firstWindowIndex = h_3 ? 0 : currentWindowIndex;
                int lastWindowIndex = h_3 ? (timeline.b() - 1) : currentWindowIndex;
                for (int i = firstWindowIndex; i <= lastWindowIndex; i++)
                {
                    if (i == currentWindowIndex) {
                        // Captured before this window is added, so it holds the sum of all earlier
                        // windows.
                        periodStartTimeMs = windowStartTimeMs;
                    }
                    timeline.a(i, b_3);

                    // On this sentinel duration summing stops; the assertion requires h_3 to be
                    // false here.
                    if (b_3.i == -9223372036854775807L) {
                        com.google.android.exoplayer2.k.a.b(!h_3);
                        break;
                    }
                    for (int j = b_3.f; j <= b_3.g; j++) {
                        timeline.a(j, a_4);
                        int periodAdGroupCount = a_4.e();
                        for (int adGroupIndex = 0; adGroupIndex < periodAdGroupCount; adGroupIndex++) {

                            long adGroupTimeUs = a_4.a(adGroupIndex);
                            if (adGroupTimeUs == Long.MIN_VALUE) {
                                if (a_4.d == -9223372036854775807L) {
                                    // We don't know when the last ad will be played, so leave the last ad group
                                    // out of the progress bar.
                                    continue;
                                } else {
                                    // Place a marker for the end of the period.
                                    adGroupTimeUs = a_4.d;
                                }
                            }

                            long adGroupTimeMs = adGroupTimeUs + a_4.d();
                            if (adGroupTimeMs >= 0 && adGroupTimeMs <= b_3.i) {
                                // Arrays grow by doubling from 1, as in 0, 1, 2, 4, so appends
                                // stay cheap.
                                if (adGroupCount == k_3.length) {
                                    int newLength = k_3.length == 0 ? 1
                                            : k_3.length * 2;
                                    k_3 = Arrays
                                            .copyOf(k_3, newLength);
                                    l = Arrays
                                            .copyOf(l, newLength);
                                }
                                // Offset by the window start so markers sit on the combined
                                // timeline.
                                k_3[adGroupCount] = b_2.a(adGroupTimeMs
                                        + windowStartTimeMs);
                                l[adGroupCount] = a_4
                                        .c(adGroupIndex);
                                adGroupCount++;
                            }
                        }
                    }
                    windowStartTimeMs += b_3.i;
                }
            }
            durationMs = b_2.a(windowStartTimeMs);

            periodStartTimeMs = b_2.a(periodStartTimeMs);
            if (c_3.i())
            {
                position = periodStartTimeMs + c_3.j();
                bufferedPosition = position;
            }
            else
            {
                position = periodStartTimeMs + c_3.g();
                bufferedPosition = periodStartTimeMs + c_3.h();
            }

            if (progressBar != null) {
                // Collect TimelineTimeMs for drawing ad markers.
                int extraTimelineTimesRowCount = m.length;
                int segmentTimesRowCount = adGroupCount + extraTimelineTimesRowCount;
                // Extra times from m and n are appended after the ad groups; arrays grow only when
                // too short.
                if (segmentTimesRowCount > k_3.length) {
                    k_3 = Arrays.copyOf(k_3, segmentTimesRowCount);
                    l = Arrays.copyOf(l, segmentTimesRowCount);
                }
                System.arraycopy(m, 0, k_3, adGroupCount,
                        extraTimelineTimesRowCount);
                System.arraycopy(n, 0, l, adGroupCount,
                        extraTimelineTimesRowCount);
                // The count is passed because the arrays may be longer than the filled part.
                progressBar.a(k_3, l, segmentTimesRowCount);
            }
        }
        if (!this.i) {
            String ps = w.a(d_3, e_3, position);
            String ds = w.a(d_3, e_3, durationMs);
            positionDurationText.setText(ps + "/" + ds);
        }
        if (progressBar != null) {
            progressBar.setPosition(position);
            progressBar.setBufferedPosition(bufferedPosition);
            progressBar.setDuration(durationMs);
        }

        // Cancel any pending updates and schedule a new one if necessary.
        removeCallbacks(o);
        // A null player counts as state 1, so no refresh is scheduled.
        int playbackState = c_3 == null ? 1 : c_3.a();
        if (playbackState != 1 && playbackState != 4) {
            long delayMs;
            if (c_3.b() && playbackState == 3) {
                // Aligns refreshes to whole seconds of media time. Position 12,300 gives 700 ms;
                // 12,850 gives 150, under 200, so 1,150 ms is used and the next tick still lands
                // on 14,000.
                long mediaTime = 1000 - position % 1000;
                delayMs = mediaTime < 200 ? 1000 + mediaTime : mediaTime;
            } else {
                delayMs = 1000;
            }
            postDelayed(o, delayMs);
        }
    }

    @Override
    protected void e()
    {
        if (!i() || !f_3)
        {
            return;
        }

        boolean enableSeeking = false;
        x timeline = c_3 != null ? c_3.l() : null;
        boolean hasWindows = timeline != null && !timeline.a();
        if (hasWindows)
        {
            timeline.a(c_3.e(), b_3);
            // Seeking is enabled only by the current window's flag and stays off when there are no
            // windows.
            enableSeeking = b_3.d;
            if(c_3.i())
            {
                h();
            }
        }
        if(progressBar != null)
        {
            progressBar.setEnabled(enableSeeking);
        }
    }

    @Override
    protected void f()
    {
        playPauseButton.requestFocus();
    }

    public void updateNetState()
    {
        if(netStateButton != null)
        {
            netStateButton.setText(NetworkUtil.getNetworkStateName(getContext()));
        }
    }

    public void updateClock()
    {
        final String timeStr = DateFormatter.format("HH:mm", System.currentTimeMillis());
        // Posts only when the minute text changes; post runs setText on the UI thread, so this can
        // be called from other threads.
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
            // Finishes only when the context is an Activity; otherwise back does nothing.
            if(getContext() instanceof Activity)
            {
                ((Activity) getContext()).finish();
            }
        }
        else if (view == playPauseButton && c_3 != null)
        {
            // In state 4, seek to the start and defer play until the ready state through
            // playPending; otherwise toggle play.
            if (c_3.a() == 4)
            {
                c_3.a(0L);
                playPending = true;
            }
            else
            {
                c_3.a(!c_3.b());
            }
        }
        j();
    }
}
