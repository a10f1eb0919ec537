/*
 * Butter Knife binding for PublishBasicRateItem.ViewHolder: the constructor finds each bound view
 * in the item layout by id and assigns it to the holder's field, and unbind clears those fields
 * again.
 */
package com.ixmenia.saleproduct.rate;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class PublishBasicRateItem$ViewHolder_ViewBinding implements Unbinder {
  private PublishBasicRateItem.ViewHolder target;

  public PublishBasicRateItem$ViewHolder_ViewBinding(PublishBasicRateItem.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has the wrong type; the
    // quoted field name goes into that error.
    target.ivProduct = Utils.findRequiredViewAsType(source, R.id.iv_product, "field 'ivProduct'", ImageView.class);
    target.ibLevel1 = Utils.findRequiredViewAsType(source, R.id.ib_level1, "field 'ibLevel1'", ImageButton.class);
    target.ibLevel2 = Utils.findRequiredViewAsType(source, R.id.ib_level2, "field 'ibLevel2'", ImageButton.class);
    target.ibLevel3 = Utils.findRequiredViewAsType(source, R.id.ib_level3, "field 'ibLevel3'", ImageButton.class);
    target.ibLevel4 = Utils.findRequiredViewAsType(source, R.id.ib_level4, "field 'ibLevel4'", ImageButton.class);
    target.ibLevel5 = Utils.findRequiredViewAsType(source, R.id.ib_level5, "field 'ibLevel5'", ImageButton.class);
    target.edtContent = Utils.findRequiredViewAsType(source, R.id.edt_content, "field 'edtContent'", EditText.class);
  }

  @Override
  public void unbind() {
    PublishBasicRateItem.ViewHolder target = this.target;
    // The first unbind nulls target, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProduct = null;
    target.ibLevel1 = null;
    target.ibLevel2 = null;
    target.ibLevel3 = null;
    target.ibLevel4 = null;
    target.ibLevel5 = null;
    target.edtContent = null;
  }
}
