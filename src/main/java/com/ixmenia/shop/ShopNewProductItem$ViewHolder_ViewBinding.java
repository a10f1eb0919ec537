/*
 * Looks up the product tile's image and price views and assigns them to the holder, then nulls
 * them on unbind. A second unbind throws because target is already null.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ShopNewProductItem$ViewHolder_ViewBinding implements Unbinder {
  private ShopNewProductItem.ViewHolder target;

  public ShopNewProductItem$ViewHolder_ViewBinding(ShopNewProductItem.ViewHolder target,
      View source) {
    this.target = target;

    // Throws if either id is absent from the tile layout or resolves to another view type.
    target.ivProduct = Utils.findRequiredViewAsType(source, R.id.iv_product, "field 'ivProduct'", ImageView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
  }

  @Override
  public void unbind() {
    ShopNewProductItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProduct = null;
    target.tvPrice = null;
  }
}
