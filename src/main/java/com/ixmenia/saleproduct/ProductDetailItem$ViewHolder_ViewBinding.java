/*
 * Binds the five TextView fields of a ProductDetailItem.ViewHolder to child views found by id in a
 * source view, and clears them again in unbind. The constructor fills the fields. After that,
 * unbind may run only once: it nulls the target first, so a second call finds nothing and throws
 * IllegalStateException.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ProductDetailItem$ViewHolder_ViewBinding implements Unbinder {
  private ProductDetailItem.ViewHolder target;

  public ProductDetailItem$ViewHolder_ViewBinding(ProductDetailItem.ViewHolder target, View source) {
    this.target = target;

    // Each required lookup fails with an error naming the field if the id is absent from the
    // layout or the view is not of the requested class.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDetail = Utils.findRequiredViewAsType(source, R.id.tv_detail, "field 'tvDetail'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvUnit = Utils.findRequiredViewAsType(source, R.id.tv_unit, "field 'tvUnit'", TextView.class);
    target.tvCategory = Utils.findRequiredViewAsType(source, R.id.tv_category, "field 'tvCategory'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductDetailItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDetail = null;
    target.tvPrice = null;
    target.tvUnit = null;
    target.tvCategory = null;
  }
}
