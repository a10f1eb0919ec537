/*
 * Binds a PublishItem.ViewHolder to its layout. The constructor looks up the icon and title views
 * by id and fails if either is missing or of the wrong type. unbind clears both fields and throws
 * if it is called a second time.
 */
package com.ixmenia.publish;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class PublishItem$ViewHolder_ViewBinding implements Unbinder {
	private PublishItem.ViewHolder target;

	public PublishItem$ViewHolder_ViewBinding(PublishItem.ViewHolder target,
			View source) {
		this.target = target;

		target.mIcon = Utils.findRequiredViewAsType(source, R.id.iv_func,
				"field 'mIcon'", ImageView.class);
		target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_func_title,
				"field 'mTitle'", TextView.class);
	}

	@Override
	public void unbind() {
		PublishItem.ViewHolder target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mIcon = null;
		target.mTitle = null;
	}
}
