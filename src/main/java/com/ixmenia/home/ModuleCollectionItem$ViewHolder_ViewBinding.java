/*
 * Connects the three tile views in a ModuleCollectionItem.ViewHolder to its layout and later
 * releases them: the constructor fills the holder's fields from the inflated view, and unbind
 * nulls them.
 */
package com.ixmenia.home;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ModuleCollectionItem$ViewHolder_ViewBinding implements Unbinder {
  private ModuleCollectionItem.ViewHolder target;

  public ModuleCollectionItem$ViewHolder_ViewBinding(ModuleCollectionItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an exception if the layout lacks the id or the view has another type,
    // so a missing id is caught when the holder is created.
    target.flModule = Utils.findRequiredViewAsType(source, R.id.fl_module, "field 'flModule'", FrameLayout.class);
    target.ivModule = Utils.findRequiredViewAsType(source, R.id.iv_module, "field 'ivModule'", ImageView.class);
    target.tvModule = Utils.findRequiredViewAsType(source, R.id.tv_module, "field 'tvModule'", TextView.class);
  }

  @Override
  public void unbind() {
    ModuleCollectionItem.ViewHolder target = this.target;
    // A second unbind call throws, because the target reference is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flModule = null;
    target.ivModule = null;
    target.tvModule = null;
  }
}
