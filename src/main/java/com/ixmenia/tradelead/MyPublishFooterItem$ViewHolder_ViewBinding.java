/*
 * Looks up the edit and delete buttons in a footer row's view and assigns them to the holder's
 * fields. On unbind it clears both fields and drops the holder.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MyPublishFooterItem$ViewHolder_ViewBinding implements Unbinder {
  private MyPublishFooterItem.ViewHolder target;

  public MyPublishFooterItem$ViewHolder_ViewBinding(MyPublishFooterItem.ViewHolder target,
      View source) {
    this.target = target;

    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btn_edit, "field 'btnEdit'", Button.class);
    target.btnDel = Utils.findRequiredViewAsType(source, R.id.btn_del, "field 'btnDel'", Button.class);
  }

  @Override
  public void unbind() {
    MyPublishFooterItem.ViewHolder target = this.target;
    // A second unbind finds the target already nulled and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnEdit = null;
    target.btnDel = null;
  }
}
