/*
 * Finds the progress bar and message text of the load-more row and stores them on the holder.
 * Construction fails if either id is missing or has another type, and unbind drops both
 * references.
 */
package com.ixmenia.commonitem;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class LoadMoreItem$ViewHolder_ViewBinding implements Unbinder {
  private LoadMoreItem.ViewHolder target;

  public LoadMoreItem$ViewHolder_ViewBinding(LoadMoreItem.ViewHolder target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.progressMessage = Utils.findRequiredViewAsType(source, R.id.progress_message, "field 'progressMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    LoadMoreItem.ViewHolder target = this.target;
    // A second unbind throws, because target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.progressMessage = null;
  }
}
