/*
 * Connects a MarketInfoDetailBasicItem.ViewHolder to its title and subtitle text views, looked up
 * by id, each lookup throwing if the view is absent or not a TextView. unbind clears both fields
 * and releases the holder.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailBasicItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailBasicItem.ViewHolder target;

  public MarketInfoDetailBasicItem$ViewHolder_ViewBinding(MarketInfoDetailBasicItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailBasicItem.ViewHolder target = this.target;
    // A second unbind throws because the first already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvSubTitle = null;
  }
}
