/*
 * Connects the four views of a binding row's holder to their layout ids when the holder is bound,
 * and clears them again on unbind. The constructor must run against the row's inflated view before
 * the holder's fields are read, and unbind may run only once per instance.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class UserInfoBindItem$ViewHolder_ViewBinding implements Unbinder {
  private UserInfoBindItem.ViewHolder holder;
  
  public UserInfoBindItem$ViewHolder_ViewBinding(UserInfoBindItem.ViewHolder holder, View source) {
    this.holder = holder;
    
    // Each lookup throws if the id is missing or the view has another type, so the layout must
    // contain all four ids with these widget types.
    holder.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    holder.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    holder.btnBind = Utils.findRequiredViewAsType(source, R.id.btn_bind, "field 'btnBind'", Button.class);
  }
  
  @Override
  public void unbind() {
    // A second unbind finds the field already nulled and throws, so unbinding twice is an error.
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    
    UserInfoBindItem.ViewHolder holder = this.holder;
    // The field is nulled before the views are cleared, so a repeated call is detected while the
    // local copy still reaches the holder.
    this.holder = null;
    
    holder.ivFlag = null;
    holder.tvTitle = null;
    holder.tvValue = null;
    holder.btnBind = null;
  }
}
