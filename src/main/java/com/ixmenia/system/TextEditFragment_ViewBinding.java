/*
 * Fills TextEditFragment's four view fields by id when ButterKnife.bind(this, view) is called, and
 * clears them again on unbind. Each lookup is required, so a missing or wrongly typed view makes
 * binding fail with the field named in the message. unbind can run only once: it nulls target and
 * throws IllegalStateException on a second call.
 */
package com.ixmenia.system;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TextEditFragment_ViewBinding implements Unbinder {
  private TextEditFragment target;

  public TextEditFragment_ViewBinding(TextEditFragment target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.editor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'editor'", EditText.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", Button.class);
  }

  @Override
  public void unbind() {
    TextEditFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.editor = null;
    target.btnSubmit = null;
    target.btnBack = null;
  }
}
