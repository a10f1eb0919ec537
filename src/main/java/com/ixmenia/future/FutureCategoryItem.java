/*
 * Defines a list row that shows one option's key as its title inside a section, and opens a new
 * FutureFragment for that option when tapped. The adapter calls getLayoutId and createViewHolder
 * to build the row, then bindViewHolder to fill it. The view holder collapses the unused flag
 * image and handles clicks by reading its item back from the adapter.
 */
package com.ixmenia.future;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.chat.OptionItem;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.util.List;

public class FutureCategoryItem extends AbstractSectionableItem<FutureCategoryItem.ViewHolder, CommonSectionHeaderItem> {
	/**
	 * Supplied by the constructor; bindViewHolder reads its key and onClick passes it on, so a
	 * null here fails there.
	 */
	private OptionItem category = null;

	public FutureCategoryItem(CommonSectionHeaderItem sectionItem, OptionItem category) {
		super(sectionItem);

		this.category = category;
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_value_right;
	}

	@Override
	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
		// Only the title is filled; the value text and flag image keep whatever the layout gives
		// them.
		holder.tvTitle.setText(category.key);
	}

	@Override
	public boolean isDraggable(int position) {

		// True only for these four fixed adapter positions, whatever item sits there.
		if (position == 0 || position == 7 || position == 20 || position == 33)
			return true;

		return false;
	}

	static public class ViewHolder extends FlexibleViewHolder {

		@BindView(R.id.iv_flag)
		public RoundedImageView mFlag;
		@BindView(R.id.tv_title)
		public TextView tvTitle;
		@BindView(R.id.tv_value)
		public TextView tvValue;

		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			ButterKnife.bind(this, view);

			// Collapse the flag image, keeping only a small left margin.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFlag.getLayoutParams();
			// Width zero hides the image while the 7 dp margin still spaces the title from the row
			// edge; the cast above requires the flag to sit in a RelativeLayout.
			lp.width = 0;
			lp.leftMargin = DisplayUtils.dpToPx(itemView.getContext(), 7.0F);
			mFlag.setLayoutParams(lp);
		}

		@Override
		public void onClick(View view) {
			// The item is looked up by the holder's current adapter position, so the click follows
			// the row even after items move.
			int position = getAdapterPosition();
			FutureCategoryItem category = (FutureCategoryItem) adapter.getItem(position);
			// The navigation container must be hosted by the activity that owns this view, under
			// navigation_fragment.
			NavigationFragment navigationFragment = (NavigationFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment);

			String tag = FutureFragment.class.getName();
			FutureFragment catetoryFragment = new FutureFragment();

			Bundle bundle = new Bundle();
			// The clicked row's option goes to the new fragment as its "category" argument, and
			// the fragment's class name serves as the push tag.
			bundle.putSerializable("category", category.category);
			catetoryFragment.setArguments(bundle);
			navigationFragment.pushFragment(catetoryFragment, tag, true);
		}
	}
}
