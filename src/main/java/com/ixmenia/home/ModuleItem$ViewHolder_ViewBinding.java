/*
 * Connects a ModuleItem.ViewHolder to its layout. The constructor looks up the pager and pager
 * indicator views by id and assigns them to the holder. unbind later sets both back to null, and
 * it may run only once.
 */
package com.ixmenia.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.PagerIndicator;

public class ModuleItem$ViewHolder_ViewBinding implements Unbinder {
  private ModuleItem.ViewHolder holder;

  public ModuleItem$ViewHolder_ViewBinding(ModuleItem.ViewHolder holder, View source) {
    this.holder = holder;

    holder.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", DiscreteScrollView.class);
    holder.indicator = Utils.findRequiredViewAsType(source, R.id.pager_indicator, "field 'indicator'", PagerIndicator.class);
  }

  @Override
  public void unbind() {
    ModuleItem.ViewHolder holder = this.holder;
    // The holder reference is cleared before the fields, so a second unbind finds it null and
    // throws.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.pager = null;
    holder.indicator = null;
  }
}
