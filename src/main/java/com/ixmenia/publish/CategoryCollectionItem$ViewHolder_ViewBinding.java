/*
 * Binds and releases the two views of a CategoryCollectionItem.ViewHolder: the constructor finds
 * tv_title and iv_flag in the row view and stores them on the holder, and unbind clears them.
 */
package com.ixmenia.publish;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class CategoryCollectionItem$ViewHolder_ViewBinding implements Unbinder {
  private CategoryCollectionItem.ViewHolder holder;

  public CategoryCollectionItem$ViewHolder_ViewBinding(CategoryCollectionItem.ViewHolder holder,
      View source) {
    this.holder = holder;

    // The quoted field name only appears in the error raised when the view is missing or has the
    // wrong type.
    holder.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    holder.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
  }

  @Override
  public void unbind() {
    CategoryCollectionItem.ViewHolder holder = this.holder;
    // A second unbind throws, because the holder reference was already cleared by the first.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.tvTitle = null;
    holder.ivFlag = null;
  }
}
