/*
 * Wires the input row holder's icon, label, divider and editor fields to the views with matching
 * ids in the inflated row, and nulls them again on unbind; a missing required view fails at
 * construction.
 */
package com.ixmenia.bulletin;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class BulletinEditInputItem$ViewHolder_ViewBinding implements Unbinder {
  private BulletinEditInputItem.ViewHolder target;

  public BulletinEditInputItem$ViewHolder_ViewBinding(BulletinEditInputItem.ViewHolder target,
      View source) {
    this.target = target;

    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag, "field 'ivFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.spliter = Utils.findRequiredView(source, R.id.spliter_h, "field 'spliter'");
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
  }

  @Override
  public void unbind() {
    BulletinEditInputItem.ViewHolder target = this.target;
    // Unbinding works once: the target is cleared before the fields, so a second call finds null
    // and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
    target.tvName = null;
    target.spliter = null;
    target.editor = null;
  }
}
