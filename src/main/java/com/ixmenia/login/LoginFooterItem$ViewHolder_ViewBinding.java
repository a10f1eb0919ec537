/*
 * Butter Knife binding for the footer row's holder. The constructor looks up the login, register
 * and forget text views by id and stores them in the holder, failing through
 * findRequiredViewAsType when one is missing or has the wrong type; unbind nulls them again.
 */
package com.ixmenia.login;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class LoginFooterItem$ViewHolder_ViewBinding implements Unbinder {
  private LoginFooterItem.ViewHolder target;

  public LoginFooterItem$ViewHolder_ViewBinding(LoginFooterItem.ViewHolder target, View source) {
    this.target = target;

    target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btnLogin'", TextView.class);
    target.btnRegister = Utils.findRequiredViewAsType(source, R.id.btn_register, "field 'btnRegister'", TextView.class);
    target.btnForget = Utils.findRequiredViewAsType(source, R.id.btn_forget, "field 'btnForget'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginFooterItem.ViewHolder target = this.target;
    // The first unbind sets target to null, so a second call throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnLogin = null;
    target.btnRegister = null;
    target.btnForget = null;
  }
}
