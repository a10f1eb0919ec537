/*
 * Wires a filter row's ViewHolder to its layout: the constructor looks up the title text and the
 * selection flag by id and stores them on the holder, and unbind clears them again.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SaleProductListFilterItem$ViewHolder_ViewBinding implements Unbinder {
  private SaleProductListFilterItem.ViewHolder target;

  public SaleProductListFilterItem$ViewHolder_ViewBinding(SaleProductListFilterItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.flagView = Utils.findRequiredView(source, R.id.flag_view, "field 'flagView'");
  }

  @Override
  public void unbind() {
    SaleProductListFilterItem.ViewHolder target = this.target;
    // A second unbind call throws because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.flagView = null;
  }
}
