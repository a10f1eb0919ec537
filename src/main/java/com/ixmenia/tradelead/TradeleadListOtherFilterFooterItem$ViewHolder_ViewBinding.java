/*
 * Connects the footer row's ViewHolder to its layout. The constructor looks up the filter button
 * by id and stores it in the holder, and unbind clears that field.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadListOtherFilterFooterItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadListOtherFilterFooterItem.ViewHolder target;

  public TradeleadListOtherFilterFooterItem$ViewHolder_ViewBinding(TradeleadListOtherFilterFooterItem.ViewHolder target,
      View source) {
    this.target = target;

    target.btnFilter = Utils.findRequiredViewAsType(source, R.id.btn_filter, "field 'btnFilter'", Button.class);
  }

  @Override
  public void unbind() {
    TradeleadListOtherFilterFooterItem.ViewHolder target = this.target;
    // Calling unbind a second time throws, because the target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnFilter = null;
  }
}
