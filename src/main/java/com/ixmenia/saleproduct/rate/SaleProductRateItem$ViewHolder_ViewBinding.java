/*
 * Attaches the portrait, name and content views of a SaleProductRateItem row holder, looking each
 * up by id in the row view. A missing view or one of the wrong type throws. unbind clears the
 * three fields and may run only once.
 */
package com.ixmenia.saleproduct.rate;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class SaleProductRateItem$ViewHolder_ViewBinding implements Unbinder {
  private SaleProductRateItem.ViewHolder target;

  public SaleProductRateItem$ViewHolder_ViewBinding(SaleProductRateItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
  }

  @Override
  public void unbind() {
    SaleProductRateItem.ViewHolder target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvName = null;
    target.tvContent = null;
  }
}
