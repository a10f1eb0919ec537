/*
 * Assigns the name and arrow text views of a breadcrumb view holder from its item view; unbind
 * clears them again and throws if called twice.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SelectCategoryHeaderSubItem$ViewHolder_ViewBinding implements Unbinder {
  private SelectCategoryHeaderSubItem.ViewHolder target;

  public SelectCategoryHeaderSubItem$ViewHolder_ViewBinding(SelectCategoryHeaderSubItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with the quoted field name if the view is missing or of the wrong type.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvArrow = Utils.findRequiredViewAsType(source, R.id.tv_arrow, "field 'tvArrow'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectCategoryHeaderSubItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvArrow = null;
  }
}
