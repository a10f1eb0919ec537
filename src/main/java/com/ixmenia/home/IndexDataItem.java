/*
 * Shows a JSON array as a vertical, endlessly wrapping pager inside one row of an outer
 * FlexibleAdapter list. setData stores the array and marks the row dirty. The next bindHolder cuts
 * the array into four-entry IndexDataPagerItem pages, wraps them in an InfiniteScrollAdapter and
 * installs that on the holder's DiscreteScrollView. The holder writes each page the pager lands on
 * back into the item through onItemChanged. bindHolder scrolls to that page again, and autoScroll
 * moves it one page on.
 */
package com.ixmenia.home;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.InfiniteScrollAdapter;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class IndexDataItem extends FlexibleItem {
	/**
	 * Raw entries; when null or empty, buildPagerItems returns no pages.
	 */
	private JSONArray data = null;

	/**
	 * Set by setData and cleared once bindHolder has rebuilt the pager adapter, so ordinary
	 * rebinds keep the current adapter and its scroll state.
	 */
	private boolean needsBind = false;

	/**
	 * Wrapped position last reported by the pager. It stays -1 until the first onItemChanged, and
	 * while it is -1 neither the restore in bindHolder nor autoScroll runs.
	 */
	private int selectedPosition = -1;

	/**
	 * The same page as selectedPosition, mapped by getRealPosition to an index in the
	 * buildPagerItems list.
	 */
	private int scrollPosition = -1;

	private FlexibleAdapter adapter = null;

	@Override
	public int getLayoutId() {
		return R.layout.home_index_data_item;
	}

	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(this, view, adapter);
	}

	public void setData(JSONArray data) {
		this.data = data;
		this.needsBind = true;
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
		bindHolder(adapter, (ViewHolder) viewHolder, position, payloads);
	}

	public void bindHolder(FlexibleAdapter adapter, IndexDataItem.ViewHolder holder, int position, List payloads) {
		// Only the first adapter passed in is kept.
		if (this.adapter == null) {
			this.adapter = adapter;
		}

		if (this.needsBind) {
			// Replaces the wrapper the constructor built from the data present at creation.
			holder.pagerAdapter = InfiniteScrollAdapter.wrap(new FlexibleAdapter(buildPagerItems()));
			holder.pager.setAdapter(holder.pagerAdapter);

			this.needsBind = false;
		}

		// A recycled holder may be showing another row's page, so the stored page is reapplied on
		// every bind.
		if (this.data != null && data.size() > 0 && selectedPosition != -1) {
			holder.pager.scrollToPosition(selectedPosition);
		}
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	public RecyclerView.ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	/**
	 * Example: ten entries give pages starting at indexes 0, 4 and 8. The last page holds entries
	 * 8 and 9, with item3 and item4 left null, and IndexDataPagerItem hides those two slots.
	 */
	public List<FlexibleItem> buildPagerItems() {
		List<FlexibleItem> items = new ArrayList<>();
		if (this.data != null && this.data.size() > 0) {
			// Four entries per page
			for (int i = 0; i < this.data.size(); i += 4) {
				JSONObject item1 = this.data.getJSONObject(i);
				JSONObject item2 = (i + 1) < this.data.size() ? this.data.getJSONObject(i + 1) : null;
				JSONObject item3 = (i + 2) < this.data.size() ? this.data.getJSONObject(i + 2) : null;
				JSONObject item4 = (i + 3) < this.data.size() ? this.data.getJSONObject(i + 3) : null;

				IndexDataPagerItem pagerItem = new IndexDataPagerItem();
				pagerItem.item1 = item1;
				pagerItem.item2 = item2;
				pagerItem.item3 = item3;
				pagerItem.item4 = item4;

				items.add(pagerItem);
			}
		}

		return items;
	}

	@Override
	public boolean isSwipeable(int position) {
		return true;
	}

	public static class ViewHolder extends FlexibleViewHolder implements DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
		@BindView(R.id.pager)
		public DiscreteScrollView pager;

		public InfiniteScrollAdapter pagerAdapter;

		public ViewHolder(IndexDataItem item, View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);

			pager.setOrientation(Orientation.VERTICAL);
			// Registering the holder itself is what feeds onItemChanged.
			pager.addOnItemChangedListener(this);
			pager.setHasFixedSize(true);
			pager.setItemTransformer(new ScaleTransformer.Builder()
					.setScale(1)
					.build());
			// Change animations are turned off so that pages redraw in place when their data
			// changes.
			SimpleItemAnimator animator = (SimpleItemAnimator) pager.getItemAnimator();
			animator.setSupportsChangeAnimations(false);

			pagerAdapter = InfiniteScrollAdapter.wrap(new FlexibleAdapter(item.buildPagerItems()));
			pager.setAdapter(pagerAdapter);
		}

		@Override
		public void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
			// The row's position in the outer list finds the IndexDataItem that owns this pager;
			// adapterPosition is the pager's own wrapped position.
			int position = getAdapterPosition();
			IndexDataItem item = (IndexDataItem) adapter.getItem(position);

			if (item != null) {
				item.selectedPosition = adapterPosition;
				item.scrollPosition = pagerAdapter.getRealPosition(item.selectedPosition);
			}
		}

		public void autoScroll() {
			int position = getAdapterPosition();
			IndexDataItem item = (IndexDataItem) adapter.getItem(position);

			// Does nothing until a page has been reported and there is data. Otherwise it advances
			// one wrapped position, and getRealPosition maps that position back into the page
			// list.
			if (item != null && item.selectedPosition != -1 && item.data != null && item.data.size() > 0) {
				item.selectedPosition = item.selectedPosition + 1;
				item.scrollPosition = pagerAdapter.getRealPosition(item.selectedPosition);

				pager.smoothScrollToPosition(item.selectedPosition);
			}
		}
	}
}
