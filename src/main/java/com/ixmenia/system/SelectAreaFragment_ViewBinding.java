/*
 * Fills the three annotated view fields of a SelectAreaFragment from a root view and clears them
 * again on unbind. Each lookup fails if its id is missing or the view has another type. unbind
 * nulls its target first, so a second call throws IllegalStateException.
 */
package com.ixmenia.system;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SelectAreaFragment_ViewBinding implements Unbinder {
  private SelectAreaFragment target;

  public SelectAreaFragment_ViewBinding(SelectAreaFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.btnDone = Utils.findRequiredViewAsType(source, R.id.btn_done, "field 'btnDone'", Button.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", Button.class);
  }

  @Override
  public void unbind() {
    SelectAreaFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.btnDone = null;
    target.btnBack = null;
  }
}
