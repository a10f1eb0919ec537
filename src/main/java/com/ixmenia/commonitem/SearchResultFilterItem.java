/*
 * Provides a selectable list row that shows a filter title in dark grey, with a tick beside it
 * when the adapter reports the row as selected. The holder binds its views, collapses the flag
 * image to zero width and tints the tick once, at creation. Each bind then sets only the title and
 * the tick's visibility, so the tick follows the adapter's selection state whenever the row is
 * rebound.
 */
package com.ixmenia.commonitem;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.util.List;

public class SearchResultFilterItem extends FlexibleItem {
	private String title = null;

	public SearchResultFilterItem(String title) {
		super();
		this.title = title;

		// Marked selectable; bind reads the adapter's selection for this position back through
		// isSelected.
		setSelectable(true);
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_value_right;
	}

	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			RecyclerView.ViewHolder holder, int position, List payloads) {
		ViewHolder h = (ViewHolder) holder;
		bindViewHolder(adapter, h, position, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder,
			int position, List payloads) {
		holder.tvTitle.setText(title);
		holder.tvTitle.setTextColor(Color.DKGRAY);
		// The tick is only shown for the selected filter
		if (adapter.isSelected(position)) {
			holder.ivArrow.setVisibility(View.VISIBLE);
		} else {
			holder.ivArrow.setVisibility(View.GONE);
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view,
			FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	public static class ViewHolder extends FlexibleViewHolder {
		@BindView(R.id.iv_flag)
		public RoundedImageView ivFlag;
		@BindView(R.id.tv_title)
		public TextView tvTitle;
		@BindView(R.id.tv_value)
		public TextView tvValue;
		@BindView(R.id.iv_arrow)
		public ImageView ivArrow;

		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			ButterKnife.bind(this, view);

			// The flag image stays in the layout but gets zero width and a 7dp left margin,
			// leaving only spacing before the title. The cast requires ivFlag to sit in a
			// RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivFlag
					.getLayoutParams();
			params.width = 0;
			params.leftMargin = DisplayUtils.dpToPx(itemView.getContext(), 7.0F);
			ivFlag.setLayoutParams(params);

			Drawable arrow = ContextCompat.getDrawable(
					itemView.getContext(), R.drawable.tick_blue);
			// SRC_IN repaints the tick's opaque pixels in the accent colour while keeping its
			// shape.
			arrow.setColorFilter(
					ContextCompat.getColor(itemView.getContext(),
							R.color.colorAccentDark_light),
					PorterDuff.Mode.SRC_IN);
			ivArrow.setImageDrawable(arrow);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
		}
	}
}
