/*
 * Looks up the five child views of a related-user list row and stores them in the matching fields
 * of RelatedUserListItem.ViewHolder, then clears them again on unbind. The constructor is where
 * the holder's views get filled in, and unbind releases them.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class RelatedUserListItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by the first unbind, so a second unbind call throws instead of clearing silently.
   */
  private RelatedUserListItem.ViewHolder target;

  public RelatedUserListItem$ViewHolder_ViewBinding(RelatedUserListItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup fails straight away if the id is missing from the source view or the view has
    // another type; the quoted field name is used in that error message.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.btnFollow = Utils.findRequiredViewAsType(source, R.id.btn_follow, "field 'btnFollow'", Button.class);
    target.ivFollowStatus = Utils.findRequiredViewAsType(source, R.id.iv_follow_status, "field 'ivFollowStatus'", ImageView.class);
  }

  @Override
  public void unbind() {
    RelatedUserListItem.ViewHolder target = this.target;
    // Unbinding is allowed once per binding, so the holder never ends up half cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.btnFollow = null;
    target.ivFollowStatus = null;
  }
}
