/*
 * Runs a screen with a record panel and a playback panel, built from the intent extras
 * "output_file_path", "max_audio_duration" and "min_audio_duration". The record button creates a
 * `b` on the output file, and the `a()` callback switches the screen to playback, where a
 * MediaPlayer plays that file. A one-second Timer counts elapsedSeconds on its own thread and
 * posts hint and progress updates through mainHandler. refreshViews redraws whichever panel
 * inPlaybackMode selects. Cancel deletes the file and returns to recording, and send returns the
 * file's absolute path with RESULT_OK.
 */
package com.solbetec.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.a;
import com.czt.mp3recorder.b;
import com.solbetec.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.progressbar.CircleProgressView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, completion, error and `a.a_2` listener, so every event for this screen
 * arrives in this one instance.
 */
public class AudioRecorderActivity extends Activity
    implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        View.OnClickListener,
        a.a_2 {
  /**
   * Null whenever no ticking is wanted; startTimer always replaces it with a new Timer.
   */
  private Timer timer;
  private TextView hintText;

  /**
   * Chosen when recording starts and kept across recordings until cancel deletes it and sets it
   * back to null.
   */
  private File outputFile = null;

  /**
   * When this is empty, the record button falls back to FileUtils.getMediaDir(this, 3).
   */
  protected String outputFilePath = null;
  /**
   * Set true only by a() and false only by cancel; refreshViews reads it to decide which panel is
   * visible.
   */
  private boolean inPlaybackMode = false;
  /**
   * With the default -1 there is no limit, because the timer only auto-stops when maxDuration is
   * above 0 and above minDuration.
   */
  protected int maxDuration = -1;
  protected int minDuration = 1;

  /**
   * Written on the Timer thread and read on the main thread. It is -1 right after startTimer and
   * becomes 0 on the first tick.
   */
  private int elapsedSeconds;
  private CircleProgressView progressView;

  private b recorder = null;

  private MediaPlayer mediaPlayer = null;

  /**
   * Created last in initViews; startTimer and a() post through it, so neither may run before
   * initViews.
   */
  private Handler mainHandler = null;

  private Drawable playIconDrawable;

  /**
   * Each extra overrides a field default only when its key is present, so a missing key keeps the
   * -1 / 1 defaults.
   */
  private void initViews() {
    Bundle extras = getIntent().getExtras();

    if (extras.containsKey("output_file_path"))
      outputFilePath = extras.getString("output_file_path");
    if (extras.containsKey("max_audio_duration"))
      maxDuration = extras.getInt("max_audio_duration");
    if (extras.containsKey("min_audio_duration"))
      minDuration = extras.getInt("min_audio_duration");

    RelativeLayout content = (RelativeLayout)findViewById(R.id.rl_content);
    content.setBackground(DrawableUtils.createGradient(
            Color.parseColor("#A0E9FF"),
            Color.parseColor("#EECDB7"),
            GradientDrawable.Orientation.TOP_BOTTOM));

    RelativeLayout header = (RelativeLayout)findViewById(R.id.rl_header);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ViewGroup.LayoutParams headerParams = header.getLayoutParams();
      headerParams.height += DisplayUtils.getStatusBarHeight(this);
      header.setLayoutParams(headerParams);
    }

    ImageView back;
    back = (ImageView)findViewById(R.id.iv_back);
    back.setOnClickListener(this);

    Button btn;
    btn = (Button)findViewById(R.id.btn_cancel);
    btn.setOnClickListener(this);
    btn.setBackground(DrawableUtils.createGradient(
            Color.parseColor("#4B4B57"),
            Color.parseColor("#3A3A46"),
            DisplayUtils.dpToPx(this, 20.0f)));
    btn = (Button)findViewById(R.id.btn_send);
    btn.setOnClickListener(this);
    btn.setBackground(DrawableUtils.createGradient(
            Color.parseColor("#FFBE34"),
            Color.parseColor("#EEAD23"),
            DisplayUtils.dpToPx(this, 20.0f)));

    RelativeLayout button;
    button = (RelativeLayout)findViewById(R.id.rl_play);
    button.setOnClickListener(this);
    int color = ContextCompat.getColor(this, R.color.material_color_grey_200);
    button.setBackground(DrawableUtils.createGradient(Color.WHITE, color, DisplayUtils.dpToPx(this, 48.0f)));

    button = (RelativeLayout)findViewById(R.id.rl_record);
    button.setOnClickListener(this);
    button.setBackground(DrawableUtils.createGradient(Color.WHITE, color, DisplayUtils.dpToPx(this, 44.0f)));
    playIconDrawable = DrawableUtils.createStateList(ContextCompat.getDrawable(this, R.drawable.input_play),
            ContextCompat.getDrawable(this, R.drawable.input_play_h));

    hintText = (TextView)findViewById(R.id.tv_hint);
    progressView = (CircleProgressView)findViewById(R.id.progressbar);
    progressView.setProgress(0);

    // refreshViews does not use mainHandler, so drawing the first panel here before the handler
    // exists is fine.
    refreshViews();

    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * The record icon is a 64dp circle with a 32dp radius (half its size) unless a recorder exists
   * and its d() is not 1. In that case it is a 36dp square with 6dp corners. The play icon follows
   * the same pattern, driven by whether mediaPlayer is playing.
   */
  private void refreshViews() {
    if (!inPlaybackMode) {
      ((RelativeLayout)findViewById(R.id.rl_player)).setVisibility(View.GONE);
      ((RelativeLayout)findViewById(R.id.rl_recorder)).setVisibility(View.VISIBLE);

      ImageView v = (ImageView)findViewById(R.id.iv_record);

      // A null recorder or d() equal to 1 falls to the else branch, which also resets the hint
      // text.
      if (recorder != null && recorder.d() != 1) {
        int size = DisplayUtils.dpToPx(this, 36.0f);
        v.getLayoutParams().width = size;
        v.getLayoutParams().height = size;
        v.requestLayout();
        v.setBackground(DrawableUtils.createGradient(
                Color.parseColor("#00B4EA"),
                Color.parseColor("#0092C8"),
                DisplayUtils.dpToPx(this, 6.0f)));
      } else {
        hintText.setText("点击开始录音");
        int size = DisplayUtils.dpToPx(this, 64.0f);
        v.getLayoutParams().width = size;
        v.getLayoutParams().height = size;
        v.requestLayout();
        v.setBackground(DrawableUtils.createGradient(
                Color.RED,
                Color.parseColor("#CC0000"),
                DisplayUtils.dpToPx(this, 32.0f)));
      }
    } else {
      ((RelativeLayout)findViewById(R.id.rl_recorder)).setVisibility(View.GONE);
      ((RelativeLayout)findViewById(R.id.rl_player)).setVisibility(View.VISIBLE);

      ImageView v = (ImageView)findViewById(R.id.iv_play);

      if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
        int size = DisplayUtils.dpToPx(this, 44.0f);
        v.getLayoutParams().width = size;
        v.getLayoutParams().height = size;
        v.requestLayout();
        v.setBackground(playIconDrawable);
        ((TextView)findViewById(R.id.tv_play)).setText("播放");
      } else {
        int size = DisplayUtils.dpToPx(this, 36.0f);
        v.getLayoutParams().width = size;
        v.getLayoutParams().height = size;
        v.requestLayout();
        v.setBackground(DrawableUtils.createGradient(
                Color.parseColor("#00B4EA"),
                Color.parseColor("#0092C8"),
                  DisplayUtils.dpToPx(this, 6.0f)));
        ((TextView)findViewById(R.id.tv_play)).setText("停止");
      }

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before initViews, because every findViewById there depends on it.
    setContentView(R.layout.audio_recorder_activity);

    initViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stopping the timer first ends the ticks before the player and recorder are torn down.
    stopTimer();
    releasePlayer();
    if (recorder != null) {
      recorder.c();
      recorder = null;
    }
  }

  /**
   * Playback takes priority over recording. For example, with 75 elapsed seconds the recording
   * hint reads 01:15.
   */
  private void updateProgress() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      int duration = mediaPlayer.getDuration() / 1000;
      String total = String.format("%02d:%02d", duration / 60, duration % 60);
      String curr = String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60);
      hintText.setText(String.format("%s/%s", curr, total));

      // The percentage is rounded by adding 0.5 before truncating: 3 of 7 seconds gives 42.857 +
      // 0.5 = 43.357, so the progress is 43.
      int progress = (int) ((float)elapsedSeconds / duration * 100 + 0.5f);
      progressView.setProgress(progress);
    } else if (recorder != null && recorder.d() != 1) {
      hintText.setText(String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
    }
  }

  private void startTimer() {
    // Set to -1 before the first tick, which happens at delay 0 and moves it to 0, so the count
    // starts at 0 for each new timer.
    elapsedSeconds = -1;
    stopTimer();

    timer = new Timer(false);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (elapsedSeconds < 0)
          elapsedSeconds = 0;
        else
          ++elapsedSeconds;

        // Auto-stop needs all four conditions. With maxDuration 60, the stop is posted on the tick
        // where elapsedSeconds reaches 61.
        if (maxDuration > minDuration && maxDuration > 0 &&
                elapsedSeconds > maxDuration &&
                recorder != null && recorder.d() == 2) {
          // The tick runs on the Timer thread, so the recorder call, stopTimer and the Toast are
          // handed to the main looper.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (recorder != null)
                recorder.c();
              stopTimer();

              if (AudioRecorderActivity.this != null) {
                Toast.makeText(AudioRecorderActivity.this,
                        String.format("录制结束，最多可录制%d秒", maxDuration),
                        Toast.LENGTH_LONG).show();
              }
            }
          });
        } else {
          // Every other tick refreshes the hint and progress on the main thread.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              updateProgress();
            }
          });
        }
      }
    }, 0, 1000);
  }

  /**
   * The progress and hint are reset even when no timer is running, which is why callers use this
   * to clear the display.
   */
  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }

    progressView.setProgress(0);
    hintText.setText("");
  }

  /**
   * The player is set to null after release, so the next play tap builds a fresh MediaPlayer.
   */
  private void releasePlayer() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying())
        mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  public void a() {
    // The flag is set at once, but the redraw is posted to the main looper, so this method may be
    // called from any thread.
    inPlaybackMode = true;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        refreshViews();
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      finish();
    } else if (v.getId() == R.id.btn_cancel) {
      // Playback and the timer are stopped before the file is deleted. Setting outputFile to null
      // makes the next recording choose its file again.
      releasePlayer();
      stopTimer();
      if (outputFile != null) {
        outputFile.delete();
        outputFile = null;
      }
      inPlaybackMode = false;
      refreshViews();
    } else if (v.getId() == R.id.btn_send) {
      Intent extra = new Intent();
      extra.putExtra("output_file_path", outputFile.getAbsolutePath());
      setResult(RESULT_OK, extra);
      finish();
    } else if (v.getId() == R.id.rl_play) {
      // A tap while playing stops and releases the player instead of pausing it.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        releasePlayer();
        stopTimer();
        refreshViews();
      } else if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
        try {
          // Any finished player left over from onCompletion is released before a new one is built.
          releasePlayer();
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setOnCompletionListener(this);
          mediaPlayer.setOnErrorListener(this);
          mediaPlayer.setDataSource(outputFile.getPath());
          // prepare() is synchronous, so start() and startTimer() only run once the file is ready
          // to play.
          mediaPlayer.prepare();
          mediaPlayer.start();
          startTimer();
          refreshViews();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else if (v.getId() == R.id.rl_record) {
      // A second tap stops the recorder only once elapsedSeconds has reached minDuration; earlier
      // taps only show a short toast and recording continues.
      if (recorder != null && recorder.d() == 2) {
        if (elapsedSeconds < minDuration) {
          Toast.makeText(this, "音频过短", Toast.LENGTH_SHORT).show();
        } else {
          recorder.c();
          stopTimer();
        }
      } else if (recorder == null || recorder.d() == 1) {
        // initialize the output-file first
        if (!TextUtils.isEmpty(outputFilePath))
          outputFile = new File(outputFilePath);
        // An outputFile left from an earlier recording that was not cancelled is reused.
        if (outputFile == null)
          outputFile = FileUtils.getMediaDir(this, 3);
        recorder = new b(this, outputFile);

        try {
          // If b() throws, neither the redraw nor the timer runs.
          recorder.b();
          refreshViews();
          startTimer();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // The player is not released here. isPlaying() is false after completion, so refreshViews
    // shows the play icon and the next tap releases and rebuilds the player.
    stopTimer();
    refreshViews();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    stopTimer();
    refreshViews();

    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }
}
