/*
 * Attaches the seven view fields of a MyBulletinItem.ViewHolder to the views in its row and
 * detaches them again on unbind. The constructor looks up each id under the given row view and
 * stores it in the holder. Utils.findRequiredViewAsType fails for a view that is missing or has
 * the wrong type. unbind drops the holder reference first and then nulls every field.
 */
package com.ixmenia.bulletin;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MyBulletinItem$ViewHolder_ViewBinding implements Unbinder {
  private MyBulletinItem.ViewHolder holder;

  public MyBulletinItem$ViewHolder_ViewBinding(MyBulletinItem.ViewHolder holder, View holderView) {
    this.holder = holder;
    holder.ivPortrait = Utils.findRequiredViewAsType(holderView, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    holder.tvMember = Utils.findRequiredViewAsType(holderView, R.id.tv_member, "field 'tvMember'", TextView.class);
    holder.tvTime = Utils.findRequiredViewAsType(holderView, R.id.tv_time, "field 'tvTime'", TextView.class);
    holder.flArrow = Utils.findRequiredViewAsType(holderView, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
    holder.ivBulletin = Utils.findRequiredViewAsType(holderView, R.id.iv_bulletin, "field 'ivBulletin'", ImageView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(holderView, R.id.tv_title, "field 'tvTitle'", TextView.class);
    holder.tvContent = Utils.findRequiredViewAsType(holderView, R.id.tv_content, "field 'tvContent'", TextView.class);
  }

  @Override
  public void unbind() {
    MyBulletinItem.ViewHolder holder = this.holder;
    // A second unbind finds the holder already cleared and throws, so each binding can be released
    // only once.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.ivPortrait = null;
    holder.tvMember = null;
    holder.tvTime = null;
    holder.flArrow = null;
    holder.ivBulletin = null;
    holder.tvTitle = null;
    holder.tvContent = null;
  }
}
