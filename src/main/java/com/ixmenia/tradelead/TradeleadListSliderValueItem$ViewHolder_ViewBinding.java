/*
 * Connects the distance slider row's ViewHolder to its layout. The constructor looks up ten views
 * by id and assigns each to the holder field named after it: the name and value labels, the
 * SeekBar, and seven tick labels. unbind sets all ten fields back to null. A second call throws,
 * because the saved target is already null.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadListSliderValueItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadListSliderValueItem.ViewHolder target;

  public TradeleadListSliderValueItem$ViewHolder_ViewBinding(TradeleadListSliderValueItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: if the layout lacks one of these ids, construction fails with the
    // quoted field name in the message.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", SeekBar.class);
    // The seven tick labels are bound here in order, tv_level1 to tv_level7. The holder fills them
    // with fixed text after binding.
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
    TradeleadListSliderValueItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the holder is released even though its views are
    // nulled one by one.
    this.target = null;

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
