/*
 * Fills an area row holder's right-hand image and title views from its row view and clears them on
 * unbind. A missing or wrongly typed view makes the lookup fail, and a second unbind throws
 * IllegalStateException.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SelectAreaItem$ViewHolder_ViewBinding implements Unbinder {
  private SelectAreaItem.ViewHolder target;

  public SelectAreaItem$ViewHolder_ViewBinding(SelectAreaItem.ViewHolder target, View source) {
    this.target = target;

    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectAreaItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivRight = null;
    target.tvTitle = null;
  }
}
