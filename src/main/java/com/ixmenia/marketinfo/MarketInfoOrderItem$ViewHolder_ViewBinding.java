/*
 * Binds the title, time and type text views of an order row to MarketInfoOrderItem.ViewHolder's
 * fields, and clears them on unbind.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoOrderItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoOrderItem.ViewHolder target;

  public MarketInfoOrderItem$ViewHolder_ViewBinding(MarketInfoOrderItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
  }

  @Override
  public void unbind() {
    MarketInfoOrderItem.ViewHolder target = this.target;
    // Unbinding twice throws because the first call nulled target. Each view looked up above is
    // required, so a missing one throws at bind time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvTime = null;
    target.tvType = null;
  }
}
