/*
 * Binds the seven views of a MyProductItem.ViewHolder to its row layout and releases them again.
 * The constructor looks up each view by id inside the source view and stores it in the holder's
 * matching field; a missing view or one of the wrong type makes the lookup fail. unbind nulls the
 * same fields and may run only once per binding.
 */
package com.ixmenia.saleproduct;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MyProductItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind is detected.
   */
  private MyProductItem.ViewHolder target;

  public MyProductItem$ViewHolder_ViewBinding(MyProductItem.ViewHolder target, View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.flArrow = Utils.findRequiredViewAsType(source, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
    target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvPrice'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.media_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyProductItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the view fields are dropped, so a repeated call hits the
    // exception above.
    this.target = null;

    target.ivPortrait = null;
    target.tvMember = null;
    target.tvTime = null;
    target.flArrow = null;
    target.tvProduct = null;
    target.tvPrice = null;
    target.recyclerView = null;
  }
}
