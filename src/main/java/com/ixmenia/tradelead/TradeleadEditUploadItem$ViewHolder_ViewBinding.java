/*
 * Fills the three view fields of a TradeleadEditUploadItem.ViewHolder from its inflated row and
 * clears them again on unbind. ButterKnife.bind in that holder's constructor builds this object,
 * so the fields are already set when the constructor goes on to use them.
 */
package com.ixmenia.tradelead;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class TradeleadEditUploadItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadEditUploadItem.ViewHolder target;

  public TradeleadEditUploadItem$ViewHolder_ViewBinding(TradeleadEditUploadItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvFileType = Utils.findRequiredViewAsType(source, R.id.tv_file_type, "field 'tvFileType'", TextView.class);
    target.ibAddFile = Utils.findRequiredViewAsType(source, R.id.ib_add_file, "field 'ibAddFile'", ImageButton.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.files_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TradeleadEditUploadItem.ViewHolder target = this.target;
    // unbind works only once. The target reference is dropped before the fields are nulled, so a
    // second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFileType = null;
    target.ibAddFile = null;
    target.recyclerView = null;
  }
}
