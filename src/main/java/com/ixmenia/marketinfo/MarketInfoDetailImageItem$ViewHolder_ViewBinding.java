/*
 * Connects the image row's holder to its layout: the constructor finds the required image view by
 * id in the source view and stores it in ivItem, and unbind sets that field to null.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailImageItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailImageItem.ViewHolder target;

  public MarketInfoDetailImageItem$ViewHolder_ViewBinding(
      MarketInfoDetailImageItem.ViewHolder target, View source) {
    this.target = target;

    target.ivItem = Utils.findRequiredViewAsType(source, R.id.iv_item, "field 'ivItem'", ImageView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailImageItem.ViewHolder target = this.target;
    // Works only once. A second call finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivItem = null;
  }
}
