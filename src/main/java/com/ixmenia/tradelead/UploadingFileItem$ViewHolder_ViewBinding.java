/*
 * Connects the public view fields of UploadingFileItem.ViewHolder to views in the item layout by
 * their ids, and clears them again in unbind. The constructor throws through ButterKnife's
 * findRequired helpers if a view is missing or has the wrong type.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class UploadingFileItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; this field is also what marks the binding as already cleared.
   */
  private UploadingFileItem.ViewHolder target;

  public UploadingFileItem$ViewHolder_ViewBinding(UploadingFileItem.ViewHolder target, View source) {
    this.target = target;

    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'tvHint'", TextView.class);
    target.progressCover = Utils.findRequiredView(source, R.id.progress_cover, "field 'progressCover'");
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", ProgressBar.class);
    target.ivUploading = Utils.findRequiredViewAsType(source, R.id.iv_uploading, "field 'ivUploading'", ImageView.class);
    target.ibClose = Utils.findRequiredViewAsType(source, R.id.ib_close, "field 'ibClose'", ImageButton.class);
  }

  @Override
  public void unbind() {
    UploadingFileItem.ViewHolder target = this.target;
    // Unbinding works only once; a second call throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHint = null;
    target.progressCover = null;
    target.indicator = null;
    target.ivUploading = null;
    target.ibClose = null;
  }
}
