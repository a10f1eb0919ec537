/*
 * Connects a CategoryCollectionItem.ViewHolder to its row views: the constructor looks up the
 * title text and flag image by id and stores them in the holder, and unbind clears them. Each
 * lookup throws if the view is missing or of another type.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class CategoryCollectionItem$ViewHolder_ViewBinding implements Unbinder {
  private CategoryCollectionItem.ViewHolder target;

  public CategoryCollectionItem$ViewHolder_ViewBinding(CategoryCollectionItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
  }

  @Override
  public void unbind() {
    CategoryCollectionItem.ViewHolder target = this.target;
    // A second unbind throws, since the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.ivFlag = null;
  }
}
