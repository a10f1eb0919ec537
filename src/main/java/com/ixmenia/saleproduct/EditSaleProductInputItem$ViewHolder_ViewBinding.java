/*
 * Binds the views of EditSaleProductInputItem.ViewHolder for Butter Knife. The constructor finds
 * four required views under source and stores them in the holder's fields, and unbind nulls them
 * again. unbind may be called only once per binding.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class EditSaleProductInputItem$ViewHolder_ViewBinding implements Unbinder {
  private EditSaleProductInputItem.ViewHolder target;

  public EditSaleProductInputItem$ViewHolder_ViewBinding(
      EditSaleProductInputItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or of the wrong type, and the message names the
    // field.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
  }

  @Override
  public void unbind() {
    EditSaleProductInputItem.ViewHolder target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
  }
}
