/*
 * Assigns the icon and title views of a category row holder from its item view; unbind clears both
 * fields and throws if called twice.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SelectCategoryItem$ViewHolder_ViewBinding implements Unbinder {
  private SelectCategoryItem.ViewHolder target;

  public SelectCategoryItem$ViewHolder_ViewBinding(SelectCategoryItem.ViewHolder target, View source) {
    this.target = target;

    // Lookups throw with the field name when the id is absent or the view type differs.
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectCategoryItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivRight = null;
    target.tvTitle = null;
  }
}
