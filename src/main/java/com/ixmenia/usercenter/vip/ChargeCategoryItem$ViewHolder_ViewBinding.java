/*
 * ButterKnife binder for the charge option holder: it finds the tv_name and tv_price TextViews in
 * the row view and assigns them to the holder, and unbind clears both references.
 */
package com.ixmenia.usercenter.vip;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ChargeCategoryItem$ViewHolder_ViewBinding implements Unbinder {
  private ChargeCategoryItem.ViewHolder target;

  public ChargeCategoryItem$ViewHolder_ViewBinding(ChargeCategoryItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
  }

  @Override
  public void unbind() {
    ChargeCategoryItem.ViewHolder target = this.target;
    // Unbinding twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvPrice = null;
  }
}
