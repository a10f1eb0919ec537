/*
 * Binds and releases the four views of a ShopDetailProductItem.ViewHolder. The constructor finds
 * each view in the source layout by its resource id and assigns it to the holder's public field.
 * unbind clears those fields and drops the holder reference, and it can succeed only once.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ShopDetailProductItem$ViewHolder_ViewBinding implements Unbinder {
  private ShopDetailProductItem.ViewHolder target;

  public ShopDetailProductItem$ViewHolder_ViewBinding(ShopDetailProductItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing from the layout or
    // the view has the wrong class, so the layout must contain all four views.
    target.ivProduct = Utils.findRequiredViewAsType(source, R.id.iv_product, "field 'ivProduct'", ImageView.class);
    target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    ShopDetailProductItem.ViewHolder target = this.target;
    // A second unbind throws, because the first one has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProduct = null;
    target.tvProduct = null;
    target.tvPrice = null;
    target.tvCount = null;
  }
}
