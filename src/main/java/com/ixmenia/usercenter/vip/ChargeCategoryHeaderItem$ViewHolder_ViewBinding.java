/*
 * ButterKnife binder for the section header's holder: the constructor finds the tv_title and
 * tv_more TextViews in the inflated view and stores them on the holder, and unbind later nulls
 * both fields.
 */
package com.ixmenia.usercenter.vip;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ChargeCategoryHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private ChargeCategoryHeaderItem.ViewHolder target;

  public ChargeCategoryHeaderItem$ViewHolder_ViewBinding(ChargeCategoryHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvMore = Utils.findRequiredViewAsType(source, R.id.tv_more, "field 'tvMore'", TextView.class);
  }

  @Override
  public void unbind() {
    ChargeCategoryHeaderItem.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvMore = null;
  }
}
