/*
 * Binds the four views of TradeleadEditSelectItem.ViewHolder by id when it is constructed, and
 * clears them on unbind. A second unbind throws, because the first one nulls the stored target.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class TradeleadEditSelectItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadEditSelectItem.ViewHolder target;

  public TradeleadEditSelectItem$ViewHolder_ViewBinding(TradeleadEditSelectItem.ViewHolder target, View source) {
    this.target = target;

    // The flag must be a RoundedImageView in the layout, because the typed lookup fails on any
    // other view type; the splitter is looked up untyped.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    target.spliterH = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliterH'");
  }

  @Override
  public void unbind() {
    TradeleadEditSelectItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvTitle = null;
    target.tvValue = null;
    target.spliterH = null;
  }
}
