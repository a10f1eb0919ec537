/*
 * Copies the three required views of a category row into the holder's fields when constructed,
 * failing if any is missing or of the wrong type, and clears them again on unbind.
 */
package com.ixmenia.future;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class FutureCategoryItem$ViewHolder_ViewBinding implements Unbinder {
	private FutureCategoryItem.ViewHolder holder;

	public FutureCategoryItem$ViewHolder_ViewBinding(FutureCategoryItem.ViewHolder holder, View view) {
		this.holder = holder;
		holder.mFlag = Utils.findRequiredViewAsType(view, R.id.iv_flag, "field 'mFlag'", RoundedImageView.class);
		holder.tvTitle = Utils.findRequiredViewAsType(view, R.id.tv_title, "field 'tvTitle'", TextView.class);
		holder.tvValue = Utils.findRequiredViewAsType(view, R.id.tv_value, "field 'tvValue'", TextView.class);
	}

	@Override
	public void unbind() {
		FutureCategoryItem.ViewHolder holder = this.holder;

		// A second unbind finds the holder already nulled and throws, so each binding can be
		// released only once.
		if (holder == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.holder = null;
		holder.mFlag = null;
		holder.tvTitle = null;
		holder.tvValue = null;
	}
}
