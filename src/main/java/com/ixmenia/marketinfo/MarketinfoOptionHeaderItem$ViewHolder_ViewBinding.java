/*
 * Binds the header row's ViewHolder fields to the views found by id in the item layout, and clears
 * them again on unbind; each lookup fails if a required view is missing or has the wrong type.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.autolinktextview.AutoLinkTextView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MarketinfoOptionHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind runs; a null value afterwards marks the binding as
   * cleared.
   */
  private MarketinfoOptionHeaderItem.ViewHolder target;

  public MarketinfoOptionHeaderItem$ViewHolder_ViewBinding(MarketinfoOptionHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    // The quoted field name is used in the error raised when the id is absent from the layout.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", AutoLinkTextView.class);
    target.tvRemarkCount = Utils.findRequiredViewAsType(source, R.id.tv_remark_count, "field 'tvRemarkCount'", TextView.class);
  }

  @Override
  public void unbind() {
    MarketinfoOptionHeaderItem.ViewHolder target = this.target;
    // A second unbind reaches this point with target null and throws, rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.tvTime = null;
    target.tvContent = null;
    target.tvRemarkCount = null;
  }
}
