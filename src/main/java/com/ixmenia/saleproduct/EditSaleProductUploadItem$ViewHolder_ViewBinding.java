/*
 * Looks up the upload row's file-type label, add-file button and nested file list by id when
 * constructed, assigns them to the holder's fields, and nulls them on unbind. Each lookup is
 * required, so a layout lacking one of those ids fails at construction.
 */
package com.ixmenia.saleproduct;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class EditSaleProductUploadItem$ViewHolder_ViewBinding implements Unbinder {
  private EditSaleProductUploadItem.ViewHolder target;

  public EditSaleProductUploadItem$ViewHolder_ViewBinding(EditSaleProductUploadItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvFileType = Utils.findRequiredViewAsType(source, R.id.tv_file_type, "field 'tvFileType'", TextView.class);
    target.ibAddFile = Utils.findRequiredViewAsType(source, R.id.ib_add_file, "field 'ibAddFile'", ImageButton.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.files_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EditSaleProductUploadItem.ViewHolder target = this.target;
    // Unbinding twice throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFileType = null;
    target.ibAddFile = null;
    target.recyclerView = null;
  }
}
