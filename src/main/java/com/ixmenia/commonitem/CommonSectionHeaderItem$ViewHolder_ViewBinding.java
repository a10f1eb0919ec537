/*
 * Finds the title and more text views in a section header row and stores them on the holder.
 * Construction fails if either id is missing or is not a TextView, and unbind drops both
 * references.
 */
package com.ixmenia.commonitem;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class CommonSectionHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private CommonSectionHeaderItem.ViewHolder target;

  public CommonSectionHeaderItem$ViewHolder_ViewBinding(CommonSectionHeaderItem.ViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitle'", TextView.class);
    target.mMore = Utils.findRequiredViewAsType(source, R.id.tv_more, "field 'mMore'", TextView.class);
  }

  @Override
  public void unbind() {
    CommonSectionHeaderItem.ViewHolder target = this.target;
    // A second unbind throws, because target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mMore = null;
  }
}
