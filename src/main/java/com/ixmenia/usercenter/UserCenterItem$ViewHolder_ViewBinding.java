/*
 * Binds the ViewHolder's icon and title fields to their views in the item layout on construction,
 * and clears them again on unbind.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class UserCenterItem$ViewHolder_ViewBinding implements Unbinder {
  private UserCenterItem.ViewHolder target;

  public UserCenterItem$ViewHolder_ViewBinding(UserCenterItem.ViewHolder target, View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.iv_func, "field 'mIcon'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_func_title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    UserCenterItem.ViewHolder target = this.target;
    // A second unbind throws, because the first one sets target to null before clearing the two
    // view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mTitle = null;
  }
}
