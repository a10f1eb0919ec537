/*
 * Fills the header view holder's view fields by finding each required view in the item view by id
 * and type, and clears them again on unbind. The constructor must run before the holder reads any
 * field, and unbind can succeed only once, because a second call finds no target and throws.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class UserCenterHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; set to null by unbind, which marks the bindings as cleared.
   */
  private UserCenterHeaderItem.ViewHolder target;

  public UserCenterHeaderItem$ViewHolder_ViewBinding(UserCenterHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, so a layout lacking any of these thirteen views fails at construction; the quoted text
    // names the field in that error.
    target.tvUnlogin = Utils.findRequiredViewAsType(source, R.id.tv_unlogin, "field 'tvUnlogin'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvFollower = Utils.findRequiredViewAsType(source, R.id.tv_follower, "field 'tvFollower'", TextView.class);
    target.tvIdol = Utils.findRequiredViewAsType(source, R.id.tv_idol, "field 'tvIdol'", TextView.class);
    target.tvYear = Utils.findRequiredViewAsType(source, R.id.tv_year, "field 'tvYear'", TextView.class);
    target.tvHalfYear = Utils.findRequiredViewAsType(source, R.id.tv_half_year, "field 'tvHalfYear'", TextView.class);
    target.tvSeason = Utils.findRequiredViewAsType(source, R.id.tv_season, "field 'tvSeason'", TextView.class);
    target.tvMonth = Utils.findRequiredViewAsType(source, R.id.tv_month, "field 'tvMonth'", TextView.class);
    target.rlPortraitContainer = Utils.findRequiredViewAsType(source, R.id.rl_portrait, "field 'rlPortraitContainer'", RelativeLayout.class);
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.llSetting = Utils.findRequiredViewAsType(source, R.id.ll_setting, "field 'llSetting'", LinearLayout.class);
    target.llFollower = Utils.findRequiredViewAsType(source, R.id.ll_follower, "field 'llFollower'", LinearLayout.class);
    target.llIdol = Utils.findRequiredViewAsType(source, R.id.ll_idol, "field 'llIdol'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    UserCenterHeaderItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are nulled, so a repeated unbind stops at the check
    // above.
    this.target = null;

    target.tvUnlogin = null;
    target.tvName = null;
    target.tvFollower = null;
    target.tvIdol = null;
    target.tvYear = null;
    target.tvHalfYear = null;
    target.tvSeason = null;
    target.tvMonth = null;
    target.rlPortraitContainer = null;
    target.ivPortrait = null;
    target.llSetting = null;
    target.llFollower = null;
    target.llIdol = null;
  }
}
