/*
 * Fills each of the six view fields of a banner row holder by id from the item's root view, and
 * empties them again on unbind. The constructor must run before unbind, and unbind can run only
 * once.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MemberDetailBannerItem$ViewHolder_ViewBinding implements Unbinder {
  private MemberDetailBannerItem.ViewHolder target;

  public MemberDetailBannerItem$ViewHolder_ViewBinding(MemberDetailBannerItem.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the quoted field if the id is absent
    // or the view is of another class.
    target.flPortrait = Utils.findRequiredViewAsType(source, R.id.fl_portrait, "field 'flPortrait'", FrameLayout.class);
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
    target.tvFollower = Utils.findRequiredViewAsType(source, R.id.tv_follower, "field 'tvFollower'", TextView.class);
    target.tvIdol = Utils.findRequiredViewAsType(source, R.id.tv_idol, "field 'tvIdol'", TextView.class);
    target.tvCollection = Utils.findRequiredViewAsType(source, R.id.tv_collection, "field 'tvCollection'", TextView.class);
  }

  @Override
  public void unbind() {
    MemberDetailBannerItem.ViewHolder target = this.target;
    // Because target is nulled on the first call, a second unbind throws instead of clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flPortrait = null;
    target.ivPortrait = null;
    target.tvShopName = null;
    target.tvFollower = null;
    target.tvIdol = null;
    target.tvCollection = null;
  }
}
