/*
 * Builds the control overlay for a just-recorded video on top of PlaybackControlView, with all
 * views made in code: a centred play/pause button with a caption word, and a bottom bar holding
 * delete, a position/duration text, a time bar and done. The parent's update hooks are overridden
 * to drive these views from the player, and each one returns early unless the layer is visible and
 * attached. Delete and done go only to the listener given through setListener. The play/pause tap
 * is handled here and every tap is then passed to super.onClick. Reaching the ended state shows
 * the layer again.
 */
package com.solbetec.media.camera.ui.preview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.util.Util;
import com.solbetec.R;
import com.solbetec.media.player.PlaybackControlView;
import com.solbetec.util.DisplayUtils;

/**
 * Controller over the video just recorded: play/pause in the middle; delete, position/duration,
 * time bar and done along the bottom. Delete and done are reported to the listener (the result
 * screen), which discards or keeps the video.
 */
public class VideoResultControlLayer extends PlaybackControlView {

    /**
     * Called from onClick; with no listener set, a delete or done tap has no effect here beyond
     * super.onClick.
     */
    public interface Listener {
        void onDelete();

        void onDone();
    }

    private final TextView playWord;
    private final ImageButton playPauseButton;
    private final ImageButton deleteButton;
    private final ImageButton doneButton;
    private final TextView positionText;
    private final DefaultTimeBar timeBar;

    private Listener listener;

    public VideoResultControlLayer(Context context) {
        this(context, null);
    }

    public VideoResultControlLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes derive from 48dp; for example, the centre button is 64dp wide and 112dp tall.
     */
    public VideoResultControlLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int size = DisplayUtils.dpToPx(context, 48);

        playWord = new TextView(context);
        playWord.setText("播放");
        playWord.setTextColor(Color.WHITE);
        playWord.setTextSize(12);
        LayoutParams wordParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // A 28dp top margin (7/12 of 48dp) pushes the centred word below the centred icon.
        wordParams.topMargin = size * 7 / 12;
        addView(playWord, wordParams);
        playPauseButton = createButton(context, R.drawable.exo_controls_play);
        // the icon's 64dp square, with 24dp above and below it, so that the button reaches over its word
        playPauseButton.setPadding(0, size / 2, 0, size / 2);
        // Added after the word, so in this frame it is drawn above the word and receives taps over
        // it.
        addView(playPauseButton, new LayoutParams(size * 4 / 3, size * 4 / 3 + size, Gravity.CENTER));

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(0x66000000);
        deleteButton = createButton(context, android.R.drawable.ic_menu_delete);
        bottomBar.addView(deleteButton, new LinearLayout.LayoutParams(size, size));
        positionText = new TextView(context);
        positionText.setTextColor(Color.WHITE);
        positionText.setTextSize(12);
        bottomBar.addView(positionText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        timeBar = new DefaultTimeBar(context, null);
        // Scrub events from the bar go to this layer, which handles them through the parent.
        timeBar.addListener(this);
        // Zero width with weight 1 gives the bar all width left between the text and the done
        // button.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, DisplayUtils.dpToPx(context, 26), 1);
        barParams.leftMargin = barParams.rightMargin = DisplayUtils.dpToPx(context, 8);
        bottomBar.addView(timeBar, barParams);
        doneButton = createButton(context, android.R.drawable.ic_menu_save);
        bottomBar.addView(doneButton, new LinearLayout.LayoutParams(size, size));
        addView(bottomBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM));
    }

    private ImageButton createButton(Context context, int iconRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(this);
        return button;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        // An ended player (state 4) counts as not playing, so an ended take shows the play icon
        // and its word.
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4;
        playPauseButton.setImageResource(playing ? R.drawable.exo_controls_pause : R.drawable.exo_controls_play);
        playWord.setText(playing ? "暂停" : "播放");
    }

    @Override
    protected void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        boolean seekable = false;
        // With an empty timeline or no player, the bar stays disabled.
        if (player != null && !player.getCurrentTimeline().isEmpty()) {
            seekable = player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), window).isSeekable;
        }
        timeBar.setEnabled(seekable);
    }

    @Override
    protected void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        long position = 0;
        long bufferedPosition = 0;
        long duration = 0;
        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                // The duration can be unset and therefore negative, which is why it is clamped to
                // 0 before it is shown or given to the bar.
                duration = timeline.getWindow(player.getCurrentMediaItemIndex(), window).getDurationMs();
            }
            position = player.getCurrentPosition();
            bufferedPosition = player.getBufferedPosition();
        }
        // The text is left unchanged while the user drags the bar.
        if (!scrubbing) {
            positionText.setText(Util.getStringForTime(formatBuilder, formatter, position) + "/"
                    + Util.getStringForTime(formatBuilder, formatter, Math.max(0, duration)));
        }
        timeBar.setPosition(position);
        timeBar.setBufferedPosition(bufferedPosition);
        timeBar.setDuration(Math.max(0, duration));

        // Removing the pending callback first keeps at most one scheduled update. A new one is
        // posted each second unless the player is idle (1), ended (4) or missing, which counts as
        // idle.
        removeCallbacks(updateProgressAction);
        int playbackState = player == null ? 1 : player.getPlaybackState();
        if (playbackState != 1 && playbackState != 4) {
            postDelayed(updateProgressAction, 1000);
        }
    }

    @Override
    protected void requestPlayPauseFocus() {
        playPauseButton.requestFocus();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);
        // At the end the layer comes back, so the take can be replayed, deleted or kept.
        if (playbackState == 4) {
            // Showing the layer here is what lets the user replay, delete or keep the take after
            // it ends.
            show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            if (listener != null) {
                listener.onDelete();
            }
        } else if (view == doneButton) {
            if (listener != null) {
                listener.onDone();
            }
        } else if (view == playPauseButton && player != null) {
            // At the end a tap plays the take again from the start.
            if (player.getPlaybackState() == 4) {
                player.seekTo(0L);
                player.setPlayWhenReady(true);
            } else {
                // In any other state, the tap toggles between playing and paused.
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        }
        // Runs for every tap, including delete and done, after the handling above.
        super.onClick(view);
    }
}
