/*
 * Connects the five view fields of UploadedFileItem.ViewHolder to views by id in the row layout.
 * progressCover is found as a plain View and the others with a type check. A missing view fails at
 * construction. unbind nulls every field and throws if called again after clearing.
 */
package com.ixmenia.commonitem;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class UploadedFileItem$ViewHolder_ViewBinding implements Unbinder {
	private UploadedFileItem.ViewHolder target;

	public UploadedFileItem$ViewHolder_ViewBinding(
			UploadedFileItem.ViewHolder target, View source) {
		this.target = target;

		target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_hint,
				"field 'tvHint'", TextView.class);
		target.progressCover = Utils.findRequiredView(source,
				R.id.progress_cover, "field 'progressCover'");
		target.indicator = Utils.findRequiredViewAsType(source,
				R.id.indicator, "field 'indicator'", ProgressBar.class);
		target.ivUploading = Utils.findRequiredViewAsType(source,
				R.id.iv_uploading, "field 'ivUploading'", ImageView.class);
		target.ibClose = Utils.findRequiredViewAsType(source, R.id.ib_close,
				"field 'ibClose'", ImageButton.class);
	}

	@Override
	public void unbind() {
		// Reading target and then nulling it up front lets a second unbind be detected and
		// reported.
		UploadedFileItem.ViewHolder target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvHint = null;
		target.progressCover = null;
		target.indicator = null;
		target.ivUploading = null;
		target.ibClose = null;
	}
}
