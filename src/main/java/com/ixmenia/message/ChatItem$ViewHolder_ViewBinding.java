/*
 * Connects a ChatItem.ViewHolder to the views of its row and lets them go again: the constructor
 * fills the portrait, send-time, message and bubble fields from source by id, and unbind sets
 * those fields back to null.
 */
package com.ixmenia.message;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class ChatItem$ViewHolder_ViewBinding implements Unbinder {
  private ChatItem.ViewHolder target;

  /**
   * Each lookup throws if the id is missing from source or the view has a different type. A broken
   * layout therefore fails here, not later as a null field.
   */
  public ChatItem$ViewHolder_ViewBinding(ChatItem.ViewHolder target, View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvSendTime = Utils.findRequiredViewAsType(source, R.id.tv_send_time, "field 'tvSendTime'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.dvMessageBg = Utils.findRequiredViewAsType(source, R.id.dv_message_bg, "field 'dvMessageBg'", DrawingView.class);
  }

  @Override
  public void unbind() {
    ChatItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a second unbind call throw instead of
    // running twice.
    this.target = null;

    target.ivPortrait = null;
    target.tvSendTime = null;
    target.tvMessage = null;
    target.dvMessageBg = null;
  }
}
