/*
 * Renders one pager page of up to four JSON entries and opens a trade index screen when one of
 * them is tapped. IndexDataItem fills item1 to item4 from consecutive entries. bindHolder shows
 * each non-null entry's name, latest price and change in its own slot and hides the slots whose
 * entry is null. The holder listens for clicks on the four slot containers and resolves which page
 * was tapped through the pager's InfiniteScrollAdapter. It then pushes a TradeIndexFragment that
 * carries the tapped entry onto the activity's NavigationFragment.
 */
package com.ixmenia.home;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradeindex.TradeIndexFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.discretescrollview.InfiniteScrollAdapter;

import java.util.List;

public class IndexDataPagerItem extends FlexibleItem {
	/**
	 * Entries for the four slots, each read for name, latest_price, diff_price and diff_percent; a
	 * null entry hides its slot.
	 */
	public JSONObject item1 = null;
	public JSONObject item2 = null;
	public JSONObject item3 = null;
	public JSONObject item4 = null;

	@Override
	public int getLayoutId() {
		return R.layout.home_index_data_pager_item;
	}

	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
		bindHolder(adapter, (ViewHolder) viewHolder, position, payloads);
	}

	/**
	 * Every slot is rewritten in full on each bind, visibility included, because a recycled holder
	 * may still show the previous page's values.
	 */
	public void bindHolder(FlexibleAdapter adapter, IndexDataPagerItem.ViewHolder holder, int position, List payloads) {
		if (item1 != null) {
			holder.container1.setVisibility(View.VISIBLE);
			holder.tvName1.setText(item1.getString("name"));

			// Numbers are formatted to two decimals before trimming; for example, 12.5 first
			// becomes "12.50".
			float price = item1.getFloat("latest_price");
			holder.tvValue1.setText(DisplayUtils.trimTrailingZeros(String.format("%.2f", price)));

			// Only the sign of diff_price picks the color and the text pattern; diff_percent never
			// affects that choice.
			float diffPrice = item1.getFloat("diff_price");
			float diffPercent = item1.getFloat("diff_percent");

			// A rise adds an explicit plus to both numbers, because %.2f prints none for positive
			// values.
			if (diffPrice > 0) {
				holder.tvValue1.setTextColor(0xffEE0019);
				holder.tvStatus1.setTextColor(0xffEE0019);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus1.setText(String.format("+%s +%s%%↑", diff, percent));
			} else if (diffPrice < 0) {
				holder.tvValue1.setTextColor(0xff00AB24);
				holder.tvStatus1.setTextColor(0xff00AB24);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus1.setText(String.format("%s %s%%↓", diff, percent));
			} else {
				// A change of exactly zero shows dashes instead of numbers, in dark gray.
				holder.tvValue1.setTextColor(Color.DKGRAY);
				holder.tvStatus1.setTextColor(Color.DKGRAY);

				holder.tvStatus1.setText("-- --");
			}
		} else {
			// GONE rather than INVISIBLE, so an empty slot takes no room on the page.
			holder.container1.setVisibility(View.GONE);
		}

		if (item2 != null) {
			holder.container2.setVisibility(View.VISIBLE);
			// spliter1 is tied to slot two and appears only when that slot has an entry.
			holder.spliter1.setVisibility(View.VISIBLE);
			holder.tvName2.setText(item2.getString("name"));

			float price = item2.getFloat("latest_price");
			holder.tvValue2.setText(DisplayUtils.trimTrailingZeros(String.format("%.2f", price)));

			float diffPrice = item2.getFloat("diff_price");
			float diffPercent = item2.getFloat("diff_percent");

			if (diffPrice > 0) {
				holder.tvValue2.setTextColor(0xffEE0019);
				holder.tvStatus2.setTextColor(0xffEE0019);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus2.setText(String.format("+%s +%s%%↑", diff, percent));
			} else if (diffPrice < 0) {
				holder.tvValue2.setTextColor(0xff00AB24);
				holder.tvStatus2.setTextColor(0xff00AB24);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus2.setText(String.format("%s %s%%↓", diff, percent));
			} else {
				holder.tvValue2.setTextColor(Color.DKGRAY);
				holder.tvStatus2.setTextColor(Color.DKGRAY);

				holder.tvStatus2.setText("-- --");
			}
		} else {
			holder.container2.setVisibility(View.GONE);
			holder.spliter1.setVisibility(View.GONE);
		}

		// Slots three and four repeat slot one's formatting; spliter2 follows slot four the way
		// spliter1 follows slot two.
		if (item3 != null) {
			holder.container3.setVisibility(View.VISIBLE);
			holder.tvName3.setText(item3.getString("name"));

			float price = item3.getFloat("latest_price");
			holder.tvValue3.setText(DisplayUtils.trimTrailingZeros(String.format("%.2f", price)));

			float diffPrice = item3.getFloat("diff_price");
			float diffPercent = item3.getFloat("diff_percent");

			if (diffPrice > 0) {
				holder.tvValue3.setTextColor(0xffEE0019);
				holder.tvStatus3.setTextColor(0xffEE0019);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus3.setText(String.format("+%s +%s%%↑", diff, percent));
			} else if (diffPrice < 0) {
				holder.tvValue3.setTextColor(0xff00AB24);
				holder.tvStatus3.setTextColor(0xff00AB24);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus3.setText(String.format("%s %s%%↓", diff, percent));
			} else {
				holder.tvValue3.setTextColor(Color.DKGRAY);
				holder.tvStatus3.setTextColor(Color.DKGRAY);

				holder.tvStatus3.setText("-- --");
			}
		} else {
			holder.container3.setVisibility(View.GONE);
		}

		if (item4 != null) {
			holder.container4.setVisibility(View.VISIBLE);
			holder.spliter2.setVisibility(View.VISIBLE);
			holder.tvName4.setText(item4.getString("name"));

			float price = item4.getFloat("latest_price");
			holder.tvValue4.setText(DisplayUtils.trimTrailingZeros(String.format("%.2f", price)));

			float diffPrice = item4.getFloat("diff_price");
			float diffPercent = item4.getFloat("diff_percent");

			if (diffPrice > 0) {
				holder.tvValue4.setTextColor(0xffEE0019);
				holder.tvStatus4.setTextColor(0xffEE0019);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus4.setText(String.format("+%s +%s%%↑", diff, percent));
			} else if (diffPrice < 0) {
				holder.tvValue4.setTextColor(0xff00AB24);
				holder.tvStatus4.setTextColor(0xff00AB24);

				String diff = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPrice));
				String percent = DisplayUtils.trimTrailingZeros(String.format("%.2f", diffPercent));

				holder.tvStatus4.setText(String.format("%s %s%%↓", diff, percent));
			} else {
				holder.tvValue4.setTextColor(Color.DKGRAY);
				holder.tvStatus4.setTextColor(Color.DKGRAY);

				holder.tvStatus4.setText("-- --");
			}
		} else {
			// A last page with two entries ends with slots three and four and spliter2 gone, while
			// spliter1 stays visible.
			holder.container4.setVisibility(View.GONE);
			holder.spliter2.setVisibility(View.GONE);
		}
	}

	public RecyclerView.ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	/**
	 * Holds the views of all four slots; IndexDataPagerItem$ViewHolder_ViewBinding fills these
	 * fields and clears them.
	 */
	public static class ViewHolder extends FlexibleViewHolder {
		@BindView(R.id.tv_name1)
		public TextView tvName1;

		@BindView(R.id.tv_value1)
		public TextView tvValue1;

		@BindView(R.id.tv_status1)
		public TextView tvStatus1;

		@BindView(R.id.ll_container1)
		public LinearLayout container1;

		@BindView(R.id.tv_name2)
		public TextView tvName2;

		@BindView(R.id.tv_value2)
		public TextView tvValue2;

		@BindView(R.id.tv_status2)
		public TextView tvStatus2;

		@BindView(R.id.ll_container2)
		public LinearLayout container2;

		@BindView(R.id.tv_name3)
		public TextView tvName3;

		@BindView(R.id.tv_value3)
		public TextView tvValue3;

		@BindView(R.id.tv_status3)
		public TextView tvStatus3;

		@BindView(R.id.ll_container3)
		public LinearLayout container3;

		@BindView(R.id.tv_name4)
		public TextView tvName4;

		@BindView(R.id.tv_value4)
		public TextView tvValue4;

		@BindView(R.id.tv_status4)
		public TextView tvStatus4;

		@BindView(R.id.ll_container4)
		public LinearLayout container4;

		@BindView(R.id.spliterH1)
		public View spliter1;

		@BindView(R.id.spliterH2)
		public View spliter2;

		/**
		 * All four containers route clicks to onClick; the page around them takes none.
		 */
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);

			setClickEnabled(false);
			container1.setOnClickListener(this);
			container2.setOnClickListener(this);
			container3.setOnClickListener(this);
			container4.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// This is a position in whichever adapter the pager displays. When that adapter is the
			// InfiniteScrollAdapter wrapper, the position can exceed the page count and must be
			// reduced before the lookup.
			int position = getAdapterPosition();

			// Map the wrapped pager position back to the item position
			if (adapter.getRecyclerView().getAdapter() instanceof InfiniteScrollAdapter) {
				InfiniteScrollAdapter ca = (InfiniteScrollAdapter) adapter.getRecyclerView().getAdapter();
				position = ca.getRealPosition(position);
			}

			// A null result means there is no page at that position, and the tap is ignored.
			IndexDataPagerItem item = (IndexDataPagerItem) adapter.getItem(position);
			if (item != null) {
				// Requires the view's context to be the Activity and its application context to be
				// MyApplication; either cast throws otherwise.
				Activity activity = (Activity) view.getContext();
				MyApplication app = (MyApplication) activity.getApplicationContext();

				// The navigation host is looked up by R.id.navigation_fragment on every tap.
				NavigationFragment navigation = (NavigationFragment) activity.getFragmentManager()
						.findFragmentById(R.id.navigation_fragment);

				// The class name serves as the fragment id passed to pushFragment.
				String fragmentId = TradeIndexFragment.class.getName();
				TradeIndexFragment fragment = new TradeIndexFragment();

				Bundle bundle = new Bundle();
				// The tapped container selects the entry passed under "category". If that slot has
				// no entry, the bundle stays empty.
				if (view == container1 && item.item1 != null) {
					bundle.putSerializable("category", item.item1);
				} else if (view == container2 && item.item2 != null) {
					bundle.putSerializable("category", item.item2);
				} else if (view == container3 && item.item3 != null) {
					bundle.putSerializable("category", item.item3);
				} else if (view == container4 && item.item4 != null) {
					bundle.putSerializable("category", item.item4);
				}

				// Arguments are attached before the push so the new fragment can read them once it
				// is created.
				fragment.setArguments(bundle);

				navigation.pushFragment(fragment, fragmentId, true);
			}
		}
	}
}
