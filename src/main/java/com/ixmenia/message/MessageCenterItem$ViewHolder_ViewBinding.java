/*
 * Connects a MessageCenterItem.ViewHolder to the views of its row and lets them go again: the
 * constructor fills the portrait, title, time, subtitle and arrow fields from source by id, and
 * unbind sets each of them back to null.
 */
package com.ixmenia.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MessageCenterItem$ViewHolder_ViewBinding implements Unbinder {
  private MessageCenterItem.ViewHolder target;

  /**
   * A missing id or a view of the wrong type throws here, so a holder that finishes construction
   * has all five fields set.
   */
  public MessageCenterItem$ViewHolder_ViewBinding(MessageCenterItem.ViewHolder target, View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    MessageCenterItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes any repeated unbind call throw.
    this.target = null;

    target.ivPortrait = null;
    target.tvTitle = null;
    target.tvTime = null;
    target.tvSubTitle = null;
    target.ivArrow = null;
  }
}
