/*
 * Binds the five views of a market-info row to the public fields of MarketInfoItem.ViewHolder, and
 * clears those fields again on unbind.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoItem.ViewHolder target;

  /**
   * Each lookup is required, so a view missing from source throws instead of leaving its field
   * null. The quoted field name is used in that error message.
   */
  public MarketInfoItem$ViewHolder_ViewBinding(MarketInfoItem.ViewHolder target, View source) {
    this.target = target;

    target.ivMarketInfo = Utils.findRequiredViewAsType(source, R.id.iv_market_info, "field 'ivMarketInfo'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.ivLock = Utils.findRequiredViewAsType(source, R.id.iv_lock, "field 'ivLock'", ImageView.class);
  }

  @Override
  public void unbind() {
    MarketInfoItem.ViewHolder target = this.target;
    // A second unbind fails here because the first call nulled target. The local copy lets the
    // fields still be cleared after the reference is dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMarketInfo = null;
    target.tvTitle = null;
    target.tvTime = null;
    target.tvContent = null;
    target.ivLock = null;
  }
}
