/*
 * Fills the seven view fields of a MarketinfoRateItem.ViewHolder from an inflated row and clears
 * them again, following the generated binder pattern that ButterKnife uses.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MarketinfoRateItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketinfoRateItem.ViewHolder target;

  public MarketinfoRateItem$ViewHolder_ViewBinding(MarketinfoRateItem.ViewHolder target,
      View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType throws if the id is missing from the row or the view
    // has another type, and the quoted field name appears in that error. So the row layout must
    // contain all seven ids with matching view classes.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.flArrow = Utils.findRequiredViewAsType(source, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.llComment = Utils.findRequiredViewAsType(source, R.id.ll_comment, "field 'llComment'", LinearLayout.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.tv_comment_count, "field 'tvCommentCount'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reading target into a local before nulling the field means a second unbind call finds null
    // and throws instead of clearing twice.
    MarketinfoRateItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.tvTime = null;
    target.flArrow = null;
    target.tvContent = null;
    target.llComment = null;
    target.tvCommentCount = null;
  }
}
