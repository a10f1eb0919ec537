/*
 * Finds the gallery pager and its page indicator in the header view and stores them on the holder.
 * Construction fails if either id is missing or has another type, and unbind drops both
 * references.
 */
package com.ixmenia.commonitem;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.PagerIndicator;

public class GalleryHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private GalleryHeaderItem.ViewHolder target;

  public GalleryHeaderItem$ViewHolder_ViewBinding(GalleryHeaderItem.ViewHolder target, View source) {
    this.target = target;

    target.pager = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'pager'", DiscreteScrollView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.pager_indicator, "field 'indicator'", PagerIndicator.class);
  }

  @Override
  public void unbind() {
    GalleryHeaderItem.ViewHolder target = this.target;
    // Unbinding twice throws, since target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.indicator = null;
  }
}
