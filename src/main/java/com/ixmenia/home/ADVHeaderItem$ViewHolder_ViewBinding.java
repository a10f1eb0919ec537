/*
 * Binds the views of ADVHeaderItem.ViewHolder: the constructor finds five views by id in the given
 * view, checks each against its expected type and stores it in the matching holder field. unbind
 * clears those fields and drops the holder reference.
 */
package com.ixmenia.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.PagerIndicator;

public class ADVHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private ADVHeaderItem.ViewHolder holder;

  public ADVHeaderItem$ViewHolder_ViewBinding(ADVHeaderItem.ViewHolder holder, View view) {
    this.holder = holder;

    // The quoted field name appears only in the error raised when the id is missing or the view
    // has another type.
    holder.gallery = Utils.findRequiredViewAsType(view, R.id.gallery, "field 'gallery'", DiscreteScrollView.class);
    holder.indicator = Utils.findRequiredViewAsType(view, R.id.pager_indicator, "field 'indicator'", PagerIndicator.class);
    holder.dvArrow = Utils.findRequiredViewAsType(view, R.id.dv_arrow, "field 'dvArrow'", DrawingView.class);
    holder.historyRecyclerView = Utils.findRequiredViewAsType(view, R.id.history_recycler_view, "field 'historyRecyclerView'", RecyclerView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(view, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    ADVHeaderItem.ViewHolder holder = this.holder;
    // A second unbind throws, because the first one set holder to null.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.gallery = null;
    holder.indicator = null;
    holder.dvArrow = null;
    holder.historyRecyclerView = null;
    holder.tvTitle = null;
  }
}
