/*
 * Binds and releases the five views of a ShopDetailTradeleadItem.ViewHolder. The constructor finds
 * each view in the source layout by its resource id and stores it in the holder's public field.
 * unbind clears those fields and the holder reference, and a repeated call throws instead of doing
 * nothing.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ShopDetailTradeleadItem$ViewHolder_ViewBinding implements Unbinder {
  private ShopDetailTradeleadItem.ViewHolder target;

  public ShopDetailTradeleadItem$ViewHolder_ViewBinding(ShopDetailTradeleadItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing or the view has
    // another class, so the layout must hold all five views.
    target.ivDetail = Utils.findRequiredViewAsType(source, R.id.iv_detail, "field 'ivDetail'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvArea = Utils.findRequiredViewAsType(source, R.id.tv_area, "field 'tvArea'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    ShopDetailTradeleadItem.ViewHolder target = this.target;
    // target is nulled by the first call, so any later call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivDetail = null;
    target.tvContent = null;
    target.tvArea = null;
    target.tvPrice = null;
    target.tvCount = null;
  }
}
