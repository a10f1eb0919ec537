/*
 * Looks up the title text view and flag image view in a row view by resource id and stores them in
 * the holder's fields, then clears them on unbind. Each lookup requires a view of the named type
 * under that id.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class CategorySubItem$ViewHolder_ViewBinding implements Unbinder {
  private CategorySubItem.ViewHolder target;

  public CategorySubItem$ViewHolder_ViewBinding(CategorySubItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
  }

  @Override
  public void unbind() {
    CategorySubItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any second unbind call fail at the null check above.
    this.target = null;

    target.tvTitle = null;
    target.ivFlag = null;
  }
}
