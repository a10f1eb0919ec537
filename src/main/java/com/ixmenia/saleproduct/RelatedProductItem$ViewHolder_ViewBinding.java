/*
 * Binds the eight view fields of a RelatedProductItem.ViewHolder to child views found by id in a
 * source view, and clears them in unbind. The portrait is bound as a RoundedImageView and the
 * cover as an ImageView; the other six are TextViews. unbind nulls the target before clearing the
 * fields, so only the first call succeeds and any later call throws IllegalStateException.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class RelatedProductItem$ViewHolder_ViewBinding implements Unbinder {
  private RelatedProductItem.ViewHolder target;

  public RelatedProductItem$ViewHolder_ViewBinding(RelatedProductItem.ViewHolder target,
      View source) {
    this.target = target;

    // The requested class must match the view in the layout: a portrait view that is not a
    // RoundedImageView makes this lookup fail.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.ivProduct = Utils.findRequiredViewAsType(source, R.id.iv_product, "field 'ivProduct'", ImageView.class);
    target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
    target.tvShopType = Utils.findRequiredViewAsType(source, R.id.tv_shop_type, "field 'tvShopType'", TextView.class);
    target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
    target.tvDetail = Utils.findRequiredViewAsType(source, R.id.tv_detail, "field 'tvDetail'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    RelatedProductItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first is what makes a repeat unbind hit the check above.
    this.target = null;

    target.ivPortrait = null;
    target.ivProduct = null;
    target.tvShopName = null;
    target.tvShopType = null;
    target.tvProduct = null;
    target.tvDetail = null;
    target.tvPrice = null;
    target.tvCount = null;
  }
}
