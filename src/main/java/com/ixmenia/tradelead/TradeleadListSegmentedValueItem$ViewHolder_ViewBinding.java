/*
 * Connects a segmented-choice row's ViewHolder to its layout. The constructor looks up the title
 * and the SegmentedGroup by id and assigns them to the holder. unbind sets both fields back to
 * null so the holder stops referring to those views.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.segmentedgroup.SegmentedGroup;

public class TradeleadListSegmentedValueItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadListSegmentedValueItem.ViewHolder target;

  public TradeleadListSegmentedValueItem$ViewHolder_ViewBinding(TradeleadListSegmentedValueItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.sgValue = Utils.findRequiredViewAsType(source, R.id.sg_value, "field 'sgValue'", SegmentedGroup.class);
  }

  @Override
  public void unbind() {
    TradeleadListSegmentedValueItem.ViewHolder target = this.target;
    // Once cleared, any further unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.sgValue = null;
  }
}
