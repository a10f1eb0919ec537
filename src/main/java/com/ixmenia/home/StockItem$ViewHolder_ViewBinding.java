/*
 * Binds the six text views of StockItem.ViewHolder, a state view and a value view for each of
 * three quote rows, by id when constructed, and sets them back to null in unbind. A lookup throws
 * if the layout lacks a required view. unbind throws if called twice, since it clears its holder
 * reference first.
 */
package com.ixmenia.home;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class StockItem$ViewHolder_ViewBinding implements Unbinder {
  private StockItem.ViewHolder holder;

  public StockItem$ViewHolder_ViewBinding(StockItem.ViewHolder holder, View source) {
    this.holder = holder;

    // The field pairs follow the row order StockItem uses: SZ for row 0, SC for row 1, and HS for
    // every later row.
    holder.tvSZState = Utils.findRequiredViewAsType(source, R.id.tv_sz_state, "field 'tvSZState'", TextView.class);
    holder.tvSZValue = Utils.findRequiredViewAsType(source, R.id.tv_sz_value, "field 'tvSZValue'", TextView.class);
    holder.tvSCState = Utils.findRequiredViewAsType(source, R.id.tv_sc_state, "field 'tvSCState'", TextView.class);
    holder.tvSCValue = Utils.findRequiredViewAsType(source, R.id.tv_sc_value, "field 'tvSCValue'", TextView.class);
    holder.tvHSState = Utils.findRequiredViewAsType(source, R.id.tv_hs_state, "field 'tvHSState'", TextView.class);
    holder.tvHSValue = Utils.findRequiredViewAsType(source, R.id.tv_hs_value, "field 'tvHSValue'", TextView.class);
  }

  @Override
  public void unbind() {
    StockItem.ViewHolder holder = this.holder;
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.tvSZState = null;
    holder.tvSZValue = null;
    holder.tvSCState = null;
    holder.tvSCValue = null;
    holder.tvHSState = null;
    holder.tvHSValue = null;
  }
}
