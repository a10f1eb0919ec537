/*
 * Binds and releases the three views of a CategoryListItem.ViewHolder: the constructor finds
 * iv_flag as a RoundedImageView and tv_title and tv_value as TextViews in the row, and unbind sets
 * each of them back to null.
 */
package com.ixmenia.publish;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class CategoryListItem$ViewHolder_ViewBinding implements Unbinder {
  private CategoryListItem.ViewHolder holder;

  public CategoryListItem$ViewHolder_ViewBinding(CategoryListItem.ViewHolder holder, View source) {
    this.holder = holder;

    // Each lookup requires the view to exist with the given type; the quoted field name only
    // labels the failure message.
    holder.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    holder.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
  }

  @Override
  public void unbind() {
    CategoryListItem.ViewHolder holder = this.holder;
    // Unbinding twice throws, because the first call already cleared the holder reference.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.ivFlag = null;
    holder.tvTitle = null;
    holder.tvValue = null;
  }
}
