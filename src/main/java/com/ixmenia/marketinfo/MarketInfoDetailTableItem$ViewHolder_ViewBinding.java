/*
 * Wires the table row's view holder to its horizontal recycler view by id, failing if the view is
 * missing. Unbind nulls that field, and a second unbind throws because the target is already
 * cleared.
 */
package com.ixmenia.marketinfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailTableItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailTableItem.ViewHolder target;

  public MarketInfoDetailTableItem$ViewHolder_ViewBinding(MarketInfoDetailTableItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tableRecyclerView = Utils.findRequiredViewAsType(source, R.id.table_recycler_view, "field 'tableRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailTableItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tableRecyclerView = null;
  }
}
