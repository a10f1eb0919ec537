/*
 * Looks up the six views of a TradeleadItem row and stores them in its ViewHolder's fields;
 * ButterKnife.bind runs this from the holder's constructor. unbind nulls them all again.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadItem.ViewHolder target;

  public TradeleadItem$ViewHolder_ViewBinding(TradeleadItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required: a missing id, or a view of another class, makes it throw, and the
    // quoted field name appears in that error.
    target.ivDetail = Utils.findRequiredViewAsType(source, R.id.iv_detail, "field 'ivDetail'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvMethod = Utils.findRequiredViewAsType(source, R.id.tv_method, "field 'tvMethod'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
  }

  @Override
  public void unbind() {
    TradeleadItem.ViewHolder target = this.target;
    // A second unbind throws, because the first one has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivDetail = null;
    target.tvContent = null;
    target.tvPrice = null;
    target.tvMethod = null;
    target.tvTime = null;
    target.tvType = null;
  }
}
