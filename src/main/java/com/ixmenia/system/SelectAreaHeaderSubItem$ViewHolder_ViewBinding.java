/*
 * Fills a header crumb holder's area-name and arrow text views from its row view and clears them
 * on unbind. A missing or wrongly typed view makes the lookup fail, and a second unbind throws
 * IllegalStateException because the target is already null.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SelectAreaHeaderSubItem$ViewHolder_ViewBinding implements Unbinder {
  private SelectAreaHeaderSubItem.ViewHolder target;

  public SelectAreaHeaderSubItem$ViewHolder_ViewBinding(SelectAreaHeaderSubItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvAreaName = Utils.findRequiredViewAsType(source, R.id.tv_area_name, "field 'tvAreaName'", TextView.class);
    target.tvArrow = Utils.findRequiredViewAsType(source, R.id.tv_arrow, "field 'tvArrow'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectAreaHeaderSubItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAreaName = null;
    target.tvArrow = null;
  }
}
