/*
 * Connects the curve row's holder to its layout: the constructor finds the required Y-axis column
 * and drawing view by id in the source view and stores them in the holder's fields. unbind clears
 * both fields again.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;

public class MarketInfoDetailCurveItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailCurveItem.ViewHolder target;

  public MarketInfoDetailCurveItem$ViewHolder_ViewBinding(MarketInfoDetailCurveItem.ViewHolder target,
      View source) {
    this.target = target;

    target.llYCooder = Utils.findRequiredViewAsType(source, R.id.ll_y_cooder, "field 'llYCooder'", LinearLayout.class);
    target.dvGraphy = Utils.findRequiredViewAsType(source, R.id.dv_graphy, "field 'dvGraphy'", DrawingView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailCurveItem.ViewHolder target = this.target;
    // Works only once. A second call finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llYCooder = null;
    target.dvGraphy = null;
  }
}
