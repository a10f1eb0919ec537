/*
 * Finds each of the thirteen views that ShopDetailItem.ViewHolder uses inside an inflated row,
 * stores them in the holder's public fields, and clears those fields again on unbind. All lookups
 * happen in the constructor. A row layout that lacks any listed id therefore fails when the holder
 * is built, not later in bindViewHolder. unbind may be called only once per instance.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ShopDetailItem$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder that is being filled. unbind sets this to null, and that null is what marks the
     * binding as cleared.
     */
    private ShopDetailItem.ViewHolder target;

    /**
     * Each lookup throws if source has no view with that id or the view is not of the requested
     * class. The quoted field name goes into that error message.
     */
    public ShopDetailItem$ViewHolder_ViewBinding(ShopDetailItem.ViewHolder target, View source) {
        this.target = target;

        target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", ImageView.class);
        target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
        target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
        target.tvTradelead = Utils.findRequiredViewAsType(source, R.id.tv_tradelead, "field 'tvTradelead'", TextView.class);
        target.tvFollowers = Utils.findRequiredViewAsType(source, R.id.tv_followers, "field 'tvFollowers'", TextView.class);
        target.tvTruthLevel = Utils.findRequiredViewAsType(source, R.id.tv_truth_level, "field 'tvTruthLevel'", TextView.class);
        target.tvTruthStatus = Utils.findRequiredViewAsType(source, R.id.tv_truth_status, "field 'tvTruthStatus'", TextView.class);
        target.tvAttitudeLevel = Utils.findRequiredViewAsType(source, R.id.tv_attitude_level, "field 'tvAttitudeLevel'", TextView.class);
        target.tvAttitudeStatus = Utils.findRequiredViewAsType(source, R.id.tv_attitude_status, "field 'tvAttitudeStatus'", TextView.class);
        target.tvQualityLevel = Utils.findRequiredViewAsType(source, R.id.tv_quality_level, "field 'tvQualityLevel'", TextView.class);
        target.tvQualityStatus = Utils.findRequiredViewAsType(source, R.id.tv_quality_status, "field 'tvQualityStatus'", TextView.class);
        target.btnShop = Utils.findRequiredViewAsType(source, R.id.btn_shop, "field 'btnShop'", Button.class);
        target.btnCategory = Utils.findRequiredViewAsType(source, R.id.btn_category, "field 'btnCategory'", Button.class);
    }

    @Override
    public void unbind() {
        ShopDetailItem.ViewHolder target = this.target;
        // A second call to unbind ends here, because the first call already set this.target to
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the view references lets the row's views be collected even while the holder
        // itself is still referenced.
        target.ivPortrait = null;
        target.tvShopName = null;
        target.tvProduct = null;
        target.tvTradelead = null;
        target.tvFollowers = null;
        target.tvTruthLevel = null;
        target.tvTruthStatus = null;
        target.tvAttitudeLevel = null;
        target.tvAttitudeStatus = null;
        target.tvQualityLevel = null;
        target.tvQualityStatus = null;
        target.btnShop = null;
        target.btnCategory = null;
    }
}
