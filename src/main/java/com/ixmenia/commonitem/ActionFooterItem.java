/*
 * Supplies a full-width footer row for a FlexibleAdapter list that passes its click to a listener
 * held only weakly. The adapter creates ActionFooterViewHolder through onCreateViewHolder, and
 * binding does nothing beyond the cast. A click looks up the item at the holder's current adapter
 * position to reach that item's listener.
 */
package com.ixmenia.commonitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActionFooterItem extends FlexibleItem {
	/**
	 * Weak so that a listener nothing else references can be collected, after which clicks are
	 * silently dropped.
	 */
	private WeakReference<View.OnClickListener> listenerRef = null;

	public ActionFooterItem(View.OnClickListener listener) {
		this.listenerRef = new WeakReference<View.OnClickListener>(listener);
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_action_footer;
	}

	@Override
	public int getSpanSize(int layoutType, int spanSize) {
		return layoutType;
	}

	public ActionFooterViewHolder createViewHolder(View view,
			FlexibleAdapter adapter) {
		return new ActionFooterViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			RecyclerView.ViewHolder holder, int position, List payloads) {
		ActionFooterViewHolder h = (ActionFooterViewHolder) holder;
		bindViewHolder(adapter, h, position, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter,
			ActionFooterViewHolder holder, int position, List payloads) {
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view,
			FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	public static class ActionFooterViewHolder extends FlexibleViewHolder {
		public ActionFooterViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			// Asks for the footer to span the whole row rather than a single column.
			setFullSpan(true);
		}

		@Override
		public void onClick(View v) {
			// The item is fetched from the adapter on each click rather than stored, so a recycled
			// holder reaches whatever item is now at its position. The cast assumes that item is
			// an ActionFooterItem.
			ActionFooterItem me = (ActionFooterItem) adapter
					.getItem(getAdapterPosition());
			if (me.listenerRef != null && me.listenerRef.get() != null) {
				me.listenerRef.get().onClick(v);
			}
		}
	}
}
