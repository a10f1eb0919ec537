/*
 * ButterKnife binder for ContactItem.ViewHolder: the constructor assigns the flag image, title,
 * value and arrow views found by id under the row view, and unbind sets them to null so the holder
 * no longer references them. Each lookup fails with the quoted field name if the id is absent or
 * the view has another type.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class ContactItem$ViewHolder_ViewBinding implements Unbinder {
  private ContactItem.ViewHolder target;

  public ContactItem$ViewHolder_ViewBinding(ContactItem.ViewHolder target, View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    ContactItem.ViewHolder target = this.target;
    // Clearing target first makes any later unbind throw instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvTitle = null;
    target.tvValue = null;
    target.ivArrow = null;
  }
}
