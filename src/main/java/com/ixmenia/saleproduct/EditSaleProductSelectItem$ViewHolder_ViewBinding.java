/*
 * Binds the select row's holder fields to their views by id when constructed, and clears them on
 * unbind so the holder stops referencing the row's views. The constructor must run before the
 * holder's fields are used. Each binding may be unbound once.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class EditSaleProductSelectItem$ViewHolder_ViewBinding implements Unbinder {
  private EditSaleProductSelectItem.ViewHolder target;

  public EditSaleProductSelectItem$ViewHolder_ViewBinding(EditSaleProductSelectItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.spliterH = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliterH'");
  }

  @Override
  public void unbind() {
    EditSaleProductSelectItem.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvTitle = null;
    target.tvValue = null;
    target.spliterH = null;
  }
}
