/*
 * Looks up the price, content, area and count text views and the detail image view in a
 * published-lead row, and assigns them to the holder. Unbind nulls all five fields and the target.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MyPublishItem$ViewHolder_ViewBinding implements Unbinder {
  private MyPublishItem.ViewHolder target;

  public MyPublishItem$ViewHolder_ViewBinding(MyPublishItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so a layout missing any of these ids throws at bind time rather
    // than leaving a null field.
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.ivDetail = Utils.findRequiredViewAsType(source, R.id.iv_detail, "field 'ivDetail'", ImageView.class);
    target.tvArea = Utils.findRequiredViewAsType(source, R.id.tv_area, "field 'tvArea'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    MyPublishItem.ViewHolder target = this.target;
    // Unbinding twice throws, because the first call has already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPrice = null;
    target.tvContent = null;
    target.ivDetail = null;
    target.tvArea = null;
    target.tvCount = null;
  }
}
