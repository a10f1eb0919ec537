/*
 * Binds the views of a PublishOtherRateItem row holder to its inflated layout and later releases
 * them. The constructor looks up each required view by resource id, casts it to the expected
 * widget type and stores it in the holder's public fields. unbind nulls those fields and the
 * stored target, so each binding can be released only once.
 */
package com.ixmenia.saleproduct.rate;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class PublishOtherRateItem$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder whose fields this binding fills. unbind sets it to null, which is how a second unbind
     * call is detected.
     */
    private PublishOtherRateItem.ViewHolder target;

    public PublishOtherRateItem$ViewHolder_ViewBinding(PublishOtherRateItem.ViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent from source or the view has another
        // type. The quoted field name appears in that error message.
        target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", ImageView.class);
        target.tvShopName = Utils.findRequiredViewAsType(source, R.id.tv_shop_name, "field 'tvShopName'", TextView.class);
        target.ibLevel21 = Utils.findRequiredViewAsType(source, R.id.ib_level21, "field 'ibLevel21'", ImageButton.class);
        target.ibLevel22 = Utils.findRequiredViewAsType(source, R.id.ib_level22, "field 'ibLevel22'", ImageButton.class);
        target.ibLevel23 = Utils.findRequiredViewAsType(source, R.id.ib_level23, "field 'ibLevel23'", ImageButton.class);
        target.ibLevel24 = Utils.findRequiredViewAsType(source, R.id.ib_level24, "field 'ibLevel24'", ImageButton.class);
        target.ibLevel25 = Utils.findRequiredViewAsType(source, R.id.ib_level25, "field 'ibLevel25'", ImageButton.class);
        target.ibLevel31 = Utils.findRequiredViewAsType(source, R.id.ib_level31, "field 'ibLevel31'", ImageButton.class);
        target.ibLevel32 = Utils.findRequiredViewAsType(source, R.id.ib_level32, "field 'ibLevel32'", ImageButton.class);
        target.ibLevel33 = Utils.findRequiredViewAsType(source, R.id.ib_level33, "field 'ibLevel33'", ImageButton.class);
        target.ibLevel34 = Utils.findRequiredViewAsType(source, R.id.ib_level34, "field 'ibLevel34'", ImageButton.class);
        target.ibLevel35 = Utils.findRequiredViewAsType(source, R.id.ib_level35, "field 'ibLevel35'", ImageButton.class);
    }

    @Override
    public void unbind() {
        PublishOtherRateItem.ViewHolder target = this.target;
        // A repeated unbind fails loudly instead of doing nothing, because the first call already
        // cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so the holder is released from this binding even though the
        // local copy is still used below.
        this.target = null;

        target.ivPortrait = null;
        target.tvShopName = null;
        target.ibLevel21 = null;
        target.ibLevel22 = null;
        target.ibLevel23 = null;
        target.ibLevel24 = null;
        target.ibLevel25 = null;
        target.ibLevel31 = null;
        target.ibLevel32 = null;
        target.ibLevel33 = null;
        target.ibLevel34 = null;
        target.ibLevel35 = null;
    }
}
