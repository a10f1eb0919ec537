/*
 * Wires the shop row holder's view fields to views found in an inflated row, and sets them back to
 * null on unbind. The constructor must run before the holder reads its fields, and unbind works
 * only once.
 */
package com.ixmenia.shop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class ShopItem$ViewHolder_ViewBinding implements Unbinder {
  private ShopItem.ViewHolder target;

  public ShopItem$ViewHolder_ViewBinding(ShopItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from source or the
    // view has another type, so a layout change fails here rather than later.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.flArrow = Utils.findRequiredViewAsType(source, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.media_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ShopItem.ViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.tvSubTitle = null;
    target.flArrow = null;
    target.recyclerView = null;
  }
}
