/*
 * Binds the views of EditSaleProductInputWithActionItem.ViewHolder for Butter Knife. The
 * constructor finds five required views under source, including the action button, and stores them
 * in the holder's fields. unbind nulls them and may be called only once.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class EditSaleProductInputWithActionItem$ViewHolder_ViewBinding implements Unbinder {
  private EditSaleProductInputWithActionItem.ViewHolder target;

  public EditSaleProductInputWithActionItem$ViewHolder_ViewBinding(
      EditSaleProductInputWithActionItem.ViewHolder target, View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
    // Like the other lookups, this throws with the field name if btn_action is missing or not a
    // Button.
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnAction'", Button.class);
  }

  @Override
  public void unbind() {
    EditSaleProductInputWithActionItem.ViewHolder target = this.target;
    // Once target is cleared, a later unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
    target.btnAction = null;
  }
}
