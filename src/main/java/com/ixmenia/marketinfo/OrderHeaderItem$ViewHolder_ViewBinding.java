/*
 * Binds the shop image, the shop-name text and the status text of an order header row to
 * OrderHeaderItem.ViewHolder, and clears them on unbind. Each lookup is by id with a type check,
 * and unbind may succeed only once.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class OrderHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private OrderHeaderItem.ViewHolder target;

  public OrderHeaderItem$ViewHolder_ViewBinding(OrderHeaderItem.ViewHolder target, View source) {
    this.target = target;

    // A missing id or a view of another type makes the lookup throw, so the header layout must
    // hold all three views.
    target.ivShop = Utils.findRequiredViewAsType(source, R.id.iv_shop, "field 'ivShop'", RoundedImageView.class);
    target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderHeaderItem.ViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivShop = null;
    target.tvShopName = null;
    target.tvStatus = null;
  }
}
