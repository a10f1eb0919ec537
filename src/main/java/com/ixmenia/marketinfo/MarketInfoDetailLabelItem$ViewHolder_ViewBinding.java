/*
 * Connects the label row's holder to its layout: the constructor finds the required text view by
 * id in the source view and stores it in tvDetail, and unbind sets that field to null.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailLabelItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailLabelItem.ViewHolder target;

  public MarketInfoDetailLabelItem$ViewHolder_ViewBinding(
      MarketInfoDetailLabelItem.ViewHolder target, View source) {
    this.target = target;

    target.tvDetail = Utils.findRequiredViewAsType(source, R.id.tv_detail, "field 'tvDetail'", TextView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailLabelItem.ViewHolder target = this.target;
    // Works only once. A second call finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDetail = null;
  }
}
