/*
 * Binds the header row's view fields to the views of an inflated layout and releases them again,
 * following ButterKnife's Unbinder contract. The constructor fills every field of the target
 * holder from the source view by resource id. unbind() reverses this once, by clearing the stored
 * target and then nulling each field, so the holder stops referencing its views.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ShopHonourHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the holder being bound; it is null once unbind() has run, and that null marks the
   * bindings as cleared.
   */
  private ShopHonourHeaderItem.ViewHolder target;

  /**
   * Each lookup finds the view by id under source and casts it to the given class; ButterKnife
   * throws if a required id is missing or has the wrong type, with the quoted field name in the
   * message.
   */
  public ShopHonourHeaderItem$ViewHolder_ViewBinding(ShopHonourHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivHeader = Utils.findRequiredViewAsType(source, R.id.iv_header, "field 'ivHeader'", ImageView.class);
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", ImageView.class);
    target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
    target.llCollection = Utils.findRequiredViewAsType(source, R.id.ll_collection, "field 'llCollection'", LinearLayout.class);
    target.ivCollection = Utils.findRequiredViewAsType(source, R.id.iv_collection, "field 'ivCollection'", ImageView.class);
    target.tvCollection = Utils.findRequiredViewAsType(source, R.id.tv_collection, "field 'tvCollection'", TextView.class);
    target.tvPoints1 = Utils.findRequiredViewAsType(source, R.id.tv_points1, "field 'tvPoints1'", TextView.class);
    target.tvLevel1 = Utils.findRequiredViewAsType(source, R.id.tv_level1, "field 'tvLevel1'", TextView.class);
    target.levelView1 = Utils.findRequiredViewAsType(source, R.id.level_view1, "field 'levelView1'", TextView.class);
    target.tvLevelDetail1 = Utils.findRequiredViewAsType(source, R.id.tv_level_detail1, "field 'tvLevelDetail1'", TextView.class);
    target.tvPoints2 = Utils.findRequiredViewAsType(source, R.id.tv_points2, "field 'tvPoints2'", TextView.class);
    target.tvLevel2 = Utils.findRequiredViewAsType(source, R.id.tv_level2, "field 'tvLevel2'", TextView.class);
    target.levelView2 = Utils.findRequiredViewAsType(source, R.id.level_view2, "field 'levelView2'", TextView.class);
    target.tvLevelDetail2 = Utils.findRequiredViewAsType(source, R.id.tv_level_detail2, "field 'tvLevelDetail2'", TextView.class);
    target.tvPoints3 = Utils.findRequiredViewAsType(source, R.id.tv_points3, "field 'tvPoints3'", TextView.class);
    target.tvLevel3 = Utils.findRequiredViewAsType(source, R.id.tv_level3, "field 'tvLevel3'", TextView.class);
    target.levelView3 = Utils.findRequiredViewAsType(source, R.id.level_view3, "field 'levelView3'", TextView.class);
    target.tvLevelDetail3 = Utils.findRequiredViewAsType(source, R.id.tv_level_detail3, "field 'tvLevelDetail3'", TextView.class);
  }

  /**
   * Can run only once per binding; a second call throws.
   */
  @Override
  public void unbind() {
    // Takes a local copy and clears the stored target before nulling the fields, so a repeated
    // call sees null and throws.
    ShopHonourHeaderItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the holder's references to the views.
    target.ivHeader = null;
    target.ivPortrait = null;
    target.tvShopName = null;
    target.llCollection = null;
    target.ivCollection = null;
    target.tvCollection = null;
    target.tvPoints1 = null;
    target.tvLevel1 = null;
    target.levelView1 = null;
    target.tvLevelDetail1 = null;
    target.tvPoints2 = null;
    target.tvLevel2 = null;
    target.levelView2 = null;
    target.tvLevelDetail2 = null;
    target.tvPoints3 = null;
    target.tvLevel3 = null;
    target.levelView3 = null;
    target.tvLevelDetail3 = null;
  }
}
