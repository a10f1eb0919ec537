/*
 * Wires the video row's view holder to its screenshot image view by id, failing if the view is
 * missing. Unbind nulls that field, and a second unbind throws because the target is already
 * cleared.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailVideoItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailVideoItem.ViewHolder target;

  public MarketInfoDetailVideoItem$ViewHolder_ViewBinding(MarketInfoDetailVideoItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivScreenShot = Utils.findRequiredViewAsType(source, R.id.iv_video_screenshot, "field 'ivScreenShot'", ImageView.class);
  }

  @Override
  public void unbind() {
    MarketInfoDetailVideoItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivScreenShot = null;
  }
}
