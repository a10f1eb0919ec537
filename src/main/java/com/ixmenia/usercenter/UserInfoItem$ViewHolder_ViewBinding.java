/*
 * Connects the flag, title and value views of a generic info row's holder to their layout ids, and
 * clears them on unbind. The holder's constructor calls ButterKnife.bind, which reaches this
 * class, before it touches the views.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class UserInfoItem$ViewHolder_ViewBinding implements Unbinder {
  private UserInfoItem.ViewHolder holder;
  
  public UserInfoItem$ViewHolder_ViewBinding(UserInfoItem.ViewHolder holder, View source) {
    this.holder = holder;
    
    // Each lookup throws if the id is missing or has another view type, so every layout used by
    // UserInfoItem must contain all three ids.
    holder.mFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'mFlag'", RoundedImageView.class);
    holder.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitle'", TextView.class);
    holder.mValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'mValue'", TextView.class);
  }
  
  @Override
  public void unbind() {
    // Throws on a second call, because the holder field is nulled by the first.
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    
    UserInfoItem.ViewHolder holder = this.holder;
    this.holder = null;
    
    holder.mFlag = null;
    holder.mTitle = null;
    holder.mValue = null;
  }
}
