/*
 * Connects a TradeleadDetailRelatedItem.ViewHolder to its row layout. The constructor looks up
 * each child view by id and stores it in the matching public holder field, and unbind clears those
 * fields again. The constructor must run before the holder's fields are read, and unbind may run
 * only once per binding.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class TradeleadDetailRelatedItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadDetailRelatedItem.ViewHolder target;

  public TradeleadDetailRelatedItem$ViewHolder_ViewBinding(TradeleadDetailRelatedItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws with the field name in its message if the view is missing from the layout
    // or has another type, so the layout must provide every one of these ids.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.ivTradelead = Utils.findRequiredViewAsType(source, R.id.iv_tradelead, "field 'ivTradelead'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvArea = Utils.findRequiredViewAsType(source, R.id.tv_area, "field 'tvArea'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tvDistance'", TextView.class);
    // The splitter is kept as a plain View, so only its presence is checked, not its type.
    target.spliter = Utils.findRequiredView(source, R.id.spliter, "field 'spliter'");
  }

  @Override
  public void unbind() {
    TradeleadDetailRelatedItem.ViewHolder target = this.target;
    // A second unbind finds target already null and throws rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.ivTradelead = null;
    target.tvContent = null;
    target.tvArea = null;
    target.tvPrice = null;
    target.tvDistance = null;
    target.spliter = null;
  }
}
