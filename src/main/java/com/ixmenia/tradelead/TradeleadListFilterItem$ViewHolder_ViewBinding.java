/*
 * Connects a filter row's ViewHolder to its layout. The constructor looks up the title text and
 * the selection marker by id and stores them in the holder's fields, and unbind clears them again.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadListFilterItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadListFilterItem.ViewHolder target;

  public TradeleadListFilterItem$ViewHolder_ViewBinding(TradeleadListFilterItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.flagView = Utils.findRequiredView(source, R.id.flag_view, "field 'flagView'");
  }

  @Override
  public void unbind() {
    TradeleadListFilterItem.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.flagView = null;
  }
}
