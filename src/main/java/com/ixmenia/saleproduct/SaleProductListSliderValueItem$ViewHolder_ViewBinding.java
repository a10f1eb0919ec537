/*
 * Binds the distance slider row's views to its holder: the name and value labels, the seek bar and
 * seven scale labels, each looked up by id as a required view of the given type. unbind nulls all
 * ten fields and throws if it is called twice.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SaleProductListSliderValueItem$ViewHolder_ViewBinding implements Unbinder {
  private SaleProductListSliderValueItem.ViewHolder target;

  public SaleProductListSliderValueItem$ViewHolder_ViewBinding(SaleProductListSliderValueItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view is not of the requested class, so the
    // layout must provide all ten views.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", SeekBar.class);
    target.tvLevel1 = Utils.findRequiredViewAsType(source, R.id.tv_level1, "field 'tvLevel1'", TextView.class);
    target.tvLevel2 = Utils.findRequiredViewAsType(source, R.id.tv_level2, "field 'tvLevel2'", TextView.class);
    target.tvLevel3 = Utils.findRequiredViewAsType(source, R.id.tv_level3, "field 'tvLevel3'", TextView.class);
    target.tvLevel4 = Utils.findRequiredViewAsType(source, R.id.tv_level4, "field 'tvLevel4'", TextView.class);
    target.tvLevel5 = Utils.findRequiredViewAsType(source, R.id.tv_level5, "field 'tvLevel5'", TextView.class);
    target.tvLevel6 = Utils.findRequiredViewAsType(source, R.id.tv_level6, "field 'tvLevel6'", TextView.class);
    target.tvLevel7 = Utils.findRequiredViewAsType(source, R.id.tv_level7, "field 'tvLevel7'", TextView.class);
  }

  @Override
  public void unbind() {
    SaleProductListSliderValueItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the holder's references to the views once the binding is released.
    target.tvName = null;
    target.tvValue = null;
    target.seekBar = null;
    target.tvLevel1 = null;
    target.tvLevel2 = null;
    target.tvLevel3 = null;
    target.tvLevel4 = null;
    target.tvLevel5 = null;
    target.tvLevel6 = null;
    target.tvLevel7 = null;
  }
}
