package com.ixmenia.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

/**
 * Fills the six holder fields by id and clears them again in unbind.
 */
public class LoginPasswordItem$ViewHolder_ViewBinding implements Unbinder {
  private LoginPasswordItem.ViewHolder target;

  public LoginPasswordItem$ViewHolder_ViewBinding(LoginPasswordItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from common_item_password. The typed lookups also
    // throw when the view has a different class.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    // Uses the untyped lookup because the field is declared only as View.
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
    target.btnSwitcher = Utils.findRequiredViewAsType(source, R.id.btn_switcher, "field 'btnSwitcher'", ImageButton.class);
    target.tvSwitcher = Utils.findRequiredViewAsType(source, R.id.tv_switcher, "field 'tvSwitcher'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginPasswordItem.ViewHolder target = this.target;
    // Guards against a second unbind. The first call nulls the target and all six fields, so a
    // later use of the holder's views would see null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
    target.btnSwitcher = null;
    target.tvSwitcher = null;
  }
}
