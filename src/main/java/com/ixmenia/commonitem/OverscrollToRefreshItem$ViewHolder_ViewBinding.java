/*
 * Finds the logo view and tips text of the refresh header and stores them on the holder.
 * Construction fails if either id is missing or has another type, and unbind drops both
 * references.
 */
package com.ixmenia.commonitem;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.animation.PathAnimation.ClipContourView;

public class OverscrollToRefreshItem$ViewHolder_ViewBinding implements Unbinder {
  private OverscrollToRefreshItem.ViewHolder target;

  public OverscrollToRefreshItem$ViewHolder_ViewBinding(OverscrollToRefreshItem.ViewHolder target, View source) {
    this.target = target;

    target.loadingLogo = Utils.findRequiredViewAsType(source, R.id.loading_logo, "field 'loadingLogo'", ClipContourView.class);
    target.tvTips = Utils.findRequiredViewAsType(source, R.id.loading_tips, "field 'tvTips'", TextView.class);
  }

  @Override
  public void unbind() {
    OverscrollToRefreshItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind throws, because target is already null after the first call.
    this.target = null;

    target.loadingLogo = null;
    target.tvTips = null;
  }
}
