/*
 * Connects the four view fields of SearchResultFilterItem.ViewHolder to the views with matching
 * ids in the row layout. Utils.findRequiredViewAsType fails when a view is missing or of another
 * type. unbind clears those fields and may run only once; a second call throws.
 */
package com.ixmenia.commonitem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class SearchResultFilterItem$ViewHolder_ViewBinding implements Unbinder {
	private SearchResultFilterItem.ViewHolder target;

	public SearchResultFilterItem$ViewHolder_ViewBinding(
			SearchResultFilterItem.ViewHolder target, View source) {
		this.target = target;

		target.ivFlag = Utils.findRequiredViewAsType(source, R.id.iv_flag,
				"field 'ivFlag'", RoundedImageView.class);
		target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title,
				"field 'tvTitle'", TextView.class);
		target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value,
				"field 'tvValue'", TextView.class);
		target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow,
				"field 'ivArrow'", ImageView.class);
	}

	@Override
	public void unbind() {
		// Reading target and then nulling it lets a repeated unbind be detected.
		SearchResultFilterItem.ViewHolder target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.ivFlag = null;
		target.tvTitle = null;
		target.tvValue = null;
		target.ivArrow = null;
	}
}
