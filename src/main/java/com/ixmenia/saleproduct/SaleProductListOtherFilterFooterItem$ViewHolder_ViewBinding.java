/*
 * Binds the footer's filter button to its holder by id and clears it on unbind. The lookup is
 * required, so a layout without btn_filter throws when the holder is built, and a second unbind
 * also throws.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SaleProductListOtherFilterFooterItem$ViewHolder_ViewBinding implements Unbinder {
  private SaleProductListOtherFilterFooterItem.ViewHolder target;

  public SaleProductListOtherFilterFooterItem$ViewHolder_ViewBinding(SaleProductListOtherFilterFooterItem.ViewHolder target,
      View source) {
    this.target = target;

    target.btnFilter = Utils.findRequiredViewAsType(source, R.id.btn_filter, "field 'btnFilter'", Button.class);
  }

  @Override
  public void unbind() {
    SaleProductListOtherFilterFooterItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnFilter = null;
  }
}
