/*
 * Connects a TradeleadEditInputItem.ViewHolder to the shared editor row layout. It looks up each
 * child view by id into the holder's public fields and clears them again on unbind, which may run
 * only once.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadEditInputItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadEditInputItem.ViewHolder target;

  public TradeleadEditInputItem$ViewHolder_ViewBinding(TradeleadEditInputItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    // The spliter field is bound to the spliter_h id rather than to an id named spliter.
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
  }

  @Override
  public void unbind() {
    TradeleadEditInputItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
  }
}
