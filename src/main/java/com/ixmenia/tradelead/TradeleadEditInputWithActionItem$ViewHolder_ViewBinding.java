/*
 * Connects the five views of TradeleadEditInputWithActionItem.ViewHolder to their layout ids, and
 * releases them again. The constructor fills the holder's view fields from the source view. unbind
 * nulls those fields and the stored target, so unbind can run only once per binding.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadEditInputWithActionItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadEditInputWithActionItem.ViewHolder target;

  public TradeleadEditInputWithActionItem$ViewHolder_ViewBinding(TradeleadEditInputWithActionItem.ViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws when the id is missing from the inflated layout or the view has
    // another type, so the layout and these field types must stay in step.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnAction'", Button.class);
  }

  @Override
  public void unbind() {
    TradeleadEditInputWithActionItem.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws, instead of quietly clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
    target.btnAction = null;
  }
}
