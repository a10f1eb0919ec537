/*
 * Wires the upload row holder's file type label, add button and file strip to the views with
 * matching ids in the inflated row, and nulls them again on unbind; a missing required view fails
 * at construction.
 */
package com.ixmenia.bulletin;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class BulletinEditUploadItem$ViewHolder_ViewBinding implements Unbinder {
  private BulletinEditUploadItem.ViewHolder target;

  public BulletinEditUploadItem$ViewHolder_ViewBinding(BulletinEditUploadItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvFileType = Utils.findRequiredViewAsType(source, R.id.tv_file_type, "field 'tvFileType'", TextView.class);
    target.ibAddFile = Utils.findRequiredViewAsType(source, R.id.ib_add_file, "field 'ibAddFile'", ImageButton.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.files_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BulletinEditUploadItem.ViewHolder target = this.target;
    // Unbinding works once: target is cleared first, so a repeated call throws instead of nulling
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFileType = null;
    target.ibAddFile = null;
    target.recyclerView = null;
  }
}
