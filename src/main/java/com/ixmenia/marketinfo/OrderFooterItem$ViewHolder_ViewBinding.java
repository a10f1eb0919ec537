/*
 * Binds the five views of an order footer row to the public fields of OrderFooterItem.ViewHolder,
 * and later clears them. The constructor looks up each view by id in the source view and casts it
 * to the field's type. unbind nulls the same fields and can succeed only once per binding.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class OrderFooterItem$ViewHolder_ViewBinding implements Unbinder {
  private OrderFooterItem.ViewHolder target;

  /**
   * A view that is missing or of the wrong type makes the lookup throw here, so the layout must
   * contain all five ids.
   */
  public OrderFooterItem$ViewHolder_ViewBinding(OrderFooterItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTotal = Utils.findRequiredViewAsType(source, R.id.tv_total, "field 'tvTotal'", TextView.class);
    target.tvMoney = Utils.findRequiredViewAsType(source, R.id.tv_money, "field 'tvMoney'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    target.btnPay = Utils.findRequiredViewAsType(source, R.id.btn_pay, "field 'btnPay'", Button.class);
    target.llAction = Utils.findRequiredViewAsType(source, R.id.ll_action, "field 'llAction'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OrderFooterItem.ViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTotal = null;
    target.tvMoney = null;
    target.btnCancel = null;
    target.btnPay = null;
    target.llAction = null;
  }
}
