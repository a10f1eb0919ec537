/*
 * Binds the four row views of a SelectSystemDataItem.ViewHolder from its item view by id, and
 * clears them again on unbind. The constructor fills the holder's fields. Unbind may run only
 * once, because the target reference is dropped on the first call.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class SelectSystemDataItem$ViewHolder_ViewBinding implements Unbinder {
  private SelectSystemDataItem.ViewHolder target;

  public SelectSystemDataItem$ViewHolder_ViewBinding(SelectSystemDataItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing or the view is of
    // another type.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    SelectSystemDataItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvTitle = null;
    target.tvValue = null;
    target.ivArrow = null;
  }
}
