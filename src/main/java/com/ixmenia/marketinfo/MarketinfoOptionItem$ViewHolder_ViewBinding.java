/*
 * Binds the plain opinion row in the same way: four views are looked up by id into the holder and
 * all are nulled again on unbind, which may run only once.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MarketinfoOptionItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketinfoOptionItem.ViewHolder target;

  public MarketinfoOptionItem$ViewHolder_ViewBinding(MarketinfoOptionItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    // Unlike the header binding, tv_content is bound as a plain TextView, so no link styling
    // applies to this row.
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
  }

  @Override
  public void unbind() {
    MarketinfoOptionItem.ViewHolder target = this.target;
    // Clearing target before nulling the fields is what makes any later unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.tvTime = null;
    target.tvContent = null;
  }
}
