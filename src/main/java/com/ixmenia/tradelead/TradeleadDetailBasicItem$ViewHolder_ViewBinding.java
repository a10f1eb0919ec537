/*
 * Looks up the category, publish time, price, type, transport, deliver and area text views in a
 * detail row and assigns them to the holder's fields. Unbind nulls all seven fields and the
 * target.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadDetailBasicItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadDetailBasicItem.ViewHolder target;

  public TradeleadDetailBasicItem$ViewHolder_ViewBinding(TradeleadDetailBasicItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each view is required, so a layout missing any of these ids makes construction throw instead
    // of leaving a field null.
    target.tvCategory = Utils.findRequiredViewAsType(source, R.id.tv_category, "field 'tvCategory'", TextView.class);
    target.tvPublishTime = Utils.findRequiredViewAsType(source, R.id.tv_publish_time, "field 'tvPublishTime'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
    target.tvTransport = Utils.findRequiredViewAsType(source, R.id.tv_transport, "field 'tvTransport'", TextView.class);
    target.tvDeliver = Utils.findRequiredViewAsType(source, R.id.tv_deliver, "field 'tvDeliver'", TextView.class);
    target.tvArea = Utils.findRequiredViewAsType(source, R.id.tv_area, "field 'tvArea'", TextView.class);
  }

  @Override
  public void unbind() {
    TradeleadDetailBasicItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what lets a repeated unbind be detected and rejected.
    this.target = null;

    target.tvCategory = null;
    target.tvPublishTime = null;
    target.tvPrice = null;
    target.tvType = null;
    target.tvTransport = null;
    target.tvDeliver = null;
    target.tvArea = null;
  }
}
