/*
 * Wires the eight view fields of TradeleadDetailItem.ViewHolder to views in the item layout, and
 * later clears them. The constructor looks up each view by id in source and casts it to the
 * field's type. unbind drops the holder reference first and then nulls every field, so it can run
 * only once after construction.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;

public class TradeleadDetailItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadDetailItem.ViewHolder target;

  /**
   * Each lookup throws an exception naming the field when its id is absent from source or the view
   * has another type, so the layout must contain all eight ids.
   */
  public TradeleadDetailItem$ViewHolder_ViewBinding(TradeleadDetailItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.ivScreenShot = Utils.findRequiredViewAsType(source, R.id.iv_video_screenshot, "field 'ivScreenShot'", ImageView.class);
    target.flPlayerContainer = Utils.findRequiredViewAsType(source, R.id.fl_player_container, "field 'flPlayerContainer'", FrameLayout.class);
    target.flPlayer = Utils.findRequiredViewAsType(source, R.id.fl_player, "field 'flPlayer'", FrameLayout.class);
    target.playerFlag = Utils.findRequiredViewAsType(source, R.id.player_flag, "field 'playerFlag'", DrawingView.class);
    target.flAudio = Utils.findRequiredViewAsType(source, R.id.fl_audio, "field 'flAudio'", FrameLayout.class);
    target.ivAudio = Utils.findRequiredViewAsType(source, R.id.iv_audio, "field 'ivAudio'", ImageView.class);
    target.tvAudioDuration = Utils.findRequiredViewAsType(source, R.id.tv_audio_duration, "field 'tvAudioDuration'", TextView.class);
  }

  @Override
  public void unbind() {
    TradeleadDetailItem.ViewHolder target = this.target;
    // A second call reaches this throw, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvContent = null;
    target.ivScreenShot = null;
    target.flPlayerContainer = null;
    target.flPlayer = null;
    target.playerFlag = null;
    target.flAudio = null;
    target.ivAudio = null;
    target.tvAudioDuration = null;
  }
}
