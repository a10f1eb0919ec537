/*
 * Footer row for a FlexibleAdapter list that shows a spinner while more rows can load and a
 * message once loading has stopped. Each bind reads the adapter's payloads to move loadState, then
 * sets visibility from that state. The holder's click asks the adapter for more rows only while
 * the state is MORE_TO_LOAD.
 */
package com.ixmenia.commonitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.EventType;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class LoadMoreItem extends FlexibleItem {

	public static enum LoadState {
		MORE_TO_LOAD, 
		MAX_LOAD_NUM_REACHED, 
		NO_MORE_LOAD };

	private LoadState loadState = LoadState.MORE_TO_LOAD;

	public LoadMoreItem() {
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_load_more;
	}

	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return newViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		bindProgress(adapter, (ViewHolder) holder, position, payloads);
	}
    public void bindProgress(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
		// NO_MORE_LOAD is checked first, so it wins when both events arrive; with neither event,
		// the previous state stays.
		if (payloads.contains(EventType.NO_MORE_LOAD)) {
			loadState = LoadState.NO_MORE_LOAD;
		} else if (payloads.contains(EventType.MAX_LOAD_NUM_REACHED)) {
			loadState = LoadState.MAX_LOAD_NUM_REACHED;
		}

		switch (loadState) {
			// This branch also covers MORE_TO_LOAD: the spinner shows, and the message hides but
			// keeps its space.
			default:
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressMessage.setVisibility(View.INVISIBLE);
				break;
			case NO_MORE_LOAD:
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.progressMessage.setVisibility(View.VISIBLE);
				holder.progressMessage.setText("没有更多加载项，点击重试？");
				// The state goes back as soon as the message is shown, so a later tap on this row
				// passes the check in onClick and asks for another load. MAX_LOAD_NUM_REACHED has
				// no such reset, so taps keep being ignored in that state.
				loadState = LoadState.MORE_TO_LOAD;
				break;
			case MAX_LOAD_NUM_REACHED:
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.progressMessage.setVisibility(View.VISIBLE);
				holder.progressMessage.setText("No more items to load (max reached).");
				break;
		}
	}

	static class ViewHolder extends FlexibleViewHolder {

		@BindView(R.id.progress_bar)
		ProgressBar progressBar;
		@BindView(R.id.progress_message)
		TextView progressMessage;

		ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);
		}

		/**
		 * Override click for different behavior
		 */
		@Override
		public void onClick(View view) {

			int position = getAdapterPosition();
			LoadMoreItem item = (LoadMoreItem)adapter.getItem(position);
			if(null != item && item.loadState == LoadState.MORE_TO_LOAD) {
				adapter.onLoadMoreClick(this, position);
			}
		}
	}

}
