/*
 * Assigns the latest-rating row's portrait, title, author name, content and all-ratings button to
 * the holder's fields by id when constructed, and nulls them all on unbind. Each lookup is
 * required, so a layout missing any of the five ids makes the constructor fail rather than leave a
 * field null.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class LatestProductRateItem$ViewHolder_ViewBinding implements Unbinder {
  private LatestProductRateItem.ViewHolder target;

  public LatestProductRateItem$ViewHolder_ViewBinding(LatestProductRateItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.btnAllRates = Utils.findRequiredViewAsType(source, R.id.btn_all_rates, "field 'btnAllRates'", Button.class);
  }

  @Override
  public void unbind() {
    LatestProductRateItem.ViewHolder target = this.target;
    // Calling unbind a second time throws, since the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPortrait = null;
    target.tvTitle = null;
    target.tvName = null;
    target.tvContent = null;
    target.btnAllRates = null;
  }
}
