/*
 * Shows a dialog that plays one audio URI from its arguments with MediaPlayer and draws a progress
 * bar that follows playback. Views are bound in onViewCreated, which runs before
 * onActivityCreated, where playback starts synchronously and a one-second Timer begins. Each tick
 * hops to the main thread through the Handler to redraw from the player's current position.
 * Completion, error and dismissal all funnel into dismiss or onDismiss, which stop the timer and
 * release the player; onDestroy repeats this, and both steps null their fields, so a second run
 * does nothing.
 */
package com.solbetec.media.player;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbetec.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioPlayerDialog extends DialogFragment
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private TextView progressText;
    private TextView totalText;
    private FrameLayout progressContainer;
    private View progressBar;

    private Handler handler;
    private MediaPlayer mediaPlayer = null;
    private Uri audioUri = null;
    private Timer progressTimer;
    private int elapsedSeconds;


    /**
     * Ticks at once and then every 1000 ms on the timer's own thread; elapsedSeconds starts at -1
     * so the first tick makes it 0.
     */
    private void startTimer() {
            elapsedSeconds = -1;
            resetProgress();
            progressTimer = new Timer(false);
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (elapsedSeconds < 0) {
                        elapsedSeconds = 0;
                    } else {
                        ++elapsedSeconds;
                    }

                    // Views may only be touched on the main thread, so the redraw is posted to the
                    // main-looper handler rather than run here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    });
                }
            }, 0, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Cancelling and nulling the timer first keeps startTimer from leaving an older timer still
     * running.
     */
    private void resetProgress() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }

        progressText.setText("00");
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        lp.width = 0;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                /*TODO 此处未解决IllegalStateException*/
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A tick posted before release can still arrive afterwards, so a null player makes it return
     * without touching the views.
     */
    private void updateProgress() {
        if (mediaPlayer == null) {
            return;
        }
        progressText.setText(String.format("%02d", mediaPlayer.getCurrentPosition() / 1000));
        if (mediaPlayer.getDuration() > 0) {
            double progress = mediaPlayer.getCurrentPosition() / (double) mediaPlayer.getDuration();
            ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
            // The bar's width is the played fraction of the container width less 4dp, rounded. For
            // example, 3000 of 12000 ms in a 400 px container at 2 px per dp gives 0.25 × 392 +
            // 0.5, which truncates to 98 px.
            lp.width = (int) (0.5 +
                    progress * (progressContainer.getWidth() - DisplayUtils.dpToPx(getActivity(), 4.0F)));
            progressBar.setLayoutParams(lp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires an "audio_uri" Parcelable argument; without it only a toast is shown and
        // nothing plays.
        audioUri = getArguments().getParcelable("audio_uri");
        if (audioUri != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);

            // prepare() blocks until the source is ready. Any failure shows a toast and dismisses
            // before the handler exists, so the timer is never started.
            try {
                mediaPlayer.setDataSource(getActivity(), audioUri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "音频播放失败", Toast.LENGTH_SHORT).show();
                dismiss();
                return;
            }

            handler = new Handler(Looper.getMainLooper());
            startTimer();
        } else {
            Toast.makeText(getActivity(), "URI丢失", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Dismissing leads to onDismiss, which does the cleanup.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.audio_simple_player_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_simple_player_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetProgress();
        releasePlayer();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        resetProgress();
        releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        dismiss();
        Toast.makeText(getActivity(), "音频播放失败", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Shows whole seconds, truncated, so 12500 ms becomes 12. A duration of zero or less
        // leaves the total blank.
        if (this.mediaPlayer.getDuration() > 0) {
            totalText.setText(String.format("共%d秒", this.mediaPlayer.getDuration() / 1000));
        } else {
            totalText.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressText = (TextView) view.findViewById(R.id.tv_progress);
        totalText = (TextView) view.findViewById(R.id.tv_total);
        progressContainer = (FrameLayout) view.findViewById(R.id.fl_progress);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = progressContainer.getLayoutParams();
        // Fixes the progress track at half the screen width; for example, 1080 px gives 540 px.
        lp.width = metrics.widthPixels / 2;
        progressContainer.setLayoutParams(lp);
        progressContainer.setBackground(DrawableUtils.createStrokedRect(
                DisplayUtils.dpToPx(getActivity(), 5.0F),
                Color.TRANSPARENT,
                DisplayUtils.dpToPx(getActivity(), 1.0F),
                Color.WHITE));

        progressBar = view.findViewById(R.id.progress_view);
        progressBar.setBackground(DrawableUtils.createRoundRect(
                (float) DisplayUtils.dpToPx(getActivity(), 3.0F), Color.WHITE));
    }
}
