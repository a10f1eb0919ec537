/*
 * Plays one short alarm-stream sound through a single static SoundPool shared by all callers. The
 * first call only starts loading and plays when the load completes, if enable was true. Later
 * calls play the stored sound id right away when enabled.
 */
package com.solbetec.fileselector.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solbetec.R;

public class SoundPlayer {

  private static int soundId;
  private static SoundPool soundPool;

  /**
   * 首次调用时加载音效，enable 为 true 时播放
   */
  public static void playSound(Context context, boolean enable) {
    if (soundPool == null) {
      soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
      final boolean playWhenLoaded = enable;
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
          if (playWhenLoaded && status == 0) {
            // Status 0 means the load succeeded. Left volume 0.1, right 0.5, loop 1 (played
            // twice), normal rate.
            pool.play(sampleId, 0.1f, 0.5f, 0, 1, 1);
          }
        }
      });
      // The listener gets the sample id itself; soundId is kept for later calls.
      soundId = soundPool.load(context, R.raw.file_selector_music, 1);
      return;
    }
    if (enable) {
      soundPool.play(soundId, 0.1f, 0.5f, 0, 1, 1);
    }
  }

}
