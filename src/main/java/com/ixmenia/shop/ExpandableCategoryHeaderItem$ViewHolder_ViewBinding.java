/*
 * Looks up the arrow image, title text and action button in a header row by resource id and stores
 * them in the holder's fields; unbind clears all three. Each lookup fails if the id is absent or
 * the view has another type, and unbinding twice throws because the first call nulls the target.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ExpandableCategoryHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private ExpandableCategoryHeaderItem.ViewHolder target;

  public ExpandableCategoryHeaderItem$ViewHolder_ViewBinding(ExpandableCategoryHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnAction'", Button.class);
  }

  @Override
  public void unbind() {
    ExpandableCategoryHeaderItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivArrow = null;
    target.tvTitle = null;
    target.btnAction = null;
  }
}
