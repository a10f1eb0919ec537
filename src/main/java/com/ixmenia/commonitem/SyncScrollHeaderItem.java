/*
 * Provides a full-width list header that stands in for another view: it copies that view's height
 * on each bind and forwards every touch it receives to that view. The view is held weakly. On each
 * touch, the holder looks up its item by adapter position to reach that view.
 */
package com.ixmenia.commonitem;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.intercepttouch.InterceptTouchFrameLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class SyncScrollHeaderItem extends FlexibleItem {
	/**
	 * Weak so the header does not keep the synced view alive; touches are dropped once it is gone.
	 */
	private WeakReference<View> viewRef = null;

	public SyncScrollHeaderItem(View view) {
		this.viewRef = new WeakReference<View>(view);
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_sync_scroll_header;
	}

	@Override
	public int getSpanSize(int layoutType, int spanSize) {
		return layoutType;
	}

	public boolean isHeader(int position) {
		return true;
	}

	public SyncScrollHeaderViewHolder createViewHolder(View view,
			FlexibleAdapter adapter) {
		return new SyncScrollHeaderViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			RecyclerView.ViewHolder holder, int position, List payloads) {
		SyncScrollHeaderViewHolder h = (SyncScrollHeaderViewHolder) holder;
		bindViewHolder(adapter, h, position, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter,
			SyncScrollHeaderViewHolder holder, int position, List payloads) {
		holder.itemView.getLayoutParams().height = this.viewRef
				.get().getLayoutParams().height;
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view,
			FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	public static class SyncScrollHeaderViewHolder extends FlexibleViewHolder {
		public SyncScrollHeaderViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			DisplayMetrics metrics = itemView.getResources()
					.getDisplayMetrics();
			// The header starts as a square as wide as the screen; bind then replaces the height
			// with the synced view's layout height.
			itemView.getLayoutParams().height = metrics.widthPixels;
			((InterceptTouchFrameLayout) itemView).setOnTouchListener(this);

			setFullSpan(true);
		}

		// Forwards touches on the header to the synced view
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			SyncScrollHeaderItem me = (SyncScrollHeaderItem) adapter
					.getItem(getAdapterPosition());
			if (me.viewRef != null && me.viewRef.get() != null) {
				me.viewRef.get().dispatchTouchEvent(event);
			}
			// Returning true consumes every touch, even when no view receives it, so the header's
			// own touch handling never runs.
			return true;
		}
	}
}
