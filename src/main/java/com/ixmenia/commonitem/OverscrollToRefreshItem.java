/*
 * Refresh header row whose logo follows an integer state: 0 leaves the views alone, 1 and 2 set
 * the logo's axes value from offset, 3 starts its animation and 4 marks it completed. The first
 * bind caches the adapter and row position, and updateState later uses them to find the bound
 * holder and rebind it directly. endRefresh posts the move to state 4 on the list's message queue.
 */
package com.ixmenia.commonitem;

import android.graphics.Path;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.animation.PathAnimation.ClipContourView;
import com.solbetec.animation.PathAnimation.parser.PathParser;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.util.List;

public class OverscrollToRefreshItem extends FlexibleItem {

	private int state = 0;
	private int offset = 0;
	private int triggerDistance = 1;
	private FlexibleAdapter adapter = null;
	private int position = 0;
	
	public OverscrollToRefreshItem(int triggerDistance) {
		this.triggerDistance = triggerDistance;
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_refresh_header;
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
		bindRefresh(adapter, (ViewHolder) holder, position, payloads);
	}
	
	static class ViewHolder extends FlexibleViewHolder {

    	@BindView(R.id.loading_logo) ClipContourView loadingLogo;
    	@BindView(R.id.loading_tips) TextView tvTips;
    	
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			
			ButterKnife.bind(this, view);
			Path logo = PathParser.parse("");
			loadingLogo.addPath(logo);

            Path tips = PathParser.parse("");
            loadingLogo.addPath(tips);
		}
		
    }
	
	public void bindRefresh(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
		// Bind the data as usual...
		
		if (null == this.adapter) {
			// Only the first bind is recorded, so position stays the row this item had then.
			// updateState reads this.adapter for any non-zero state, so it needs this bind to have
			// run first.
			this.adapter = adapter;
			this.position = position;
		}

		switch(state) {
		case 0: // 正常状态
			break;
		case 1:
		case 2: {
			{
				holder.loadingLogo.setCompleted(false);
                // 30 dp converted to pixels for the screen density; below this offset the logo's
                // axes value stays at 1.
                final int minOffset = DisplayUtils.dpToPx(holder.itemView.getContext(), 30f);
                if(offset > triggerDistance) {
                    holder.loadingLogo.setAxesValue(0.0f);
                } else if(offset < minOffset) {
                    holder.loadingLogo.setAxesValue(1.0f);
                } else {
                    // The value falls linearly between the two bounds: with minOffset 60 px and
                    // triggerDistance 200, an offset of 130 gives 1 - 70/140 = 0.5.
                    float value = 1.0f - (float)(offset - minOffset) / (triggerDistance - minOffset);
                    holder.loadingLogo.setAxesValue(value);
                }
                // A running animation is stopped; otherwise invalidate asks for a redraw so the
                // new axes value is drawn.
                if(holder.loadingLogo.isAnimating()) {
                    holder.loadingLogo.setAnimating(false);
                } else {
                    holder.loadingLogo.invalidate();
                }
			}
			break;
		}
		case 3: // 加载中...
		{
            holder.loadingLogo.setCompleted(false);
            holder.loadingLogo.setAxesValue(1.0f);
            holder.loadingLogo.setAnimating(true);
			break;
		}
		case 4:
		{
            holder.loadingLogo.setAnimating(false);
            holder.loadingLogo.setCompleted(true);
			break;
		}
		default:
			break;
		}

	}
	
	/**
	 * Ends a refresh that brings no rows (no network, or no answer): the list lets go of its top and
	 * this header goes to state 4. Posted, because the pull that asked for the refresh is still
	 * being settled and would hold the top again. The list's bounds are left alone: recomputed while
	 * the top is still held, they would keep this header in view.
	 */
	public void endRefresh(final RecyclerView list) {
		list.post(new Runnable() {
			@Override
			public void run() {
				((BounceLinearLayoutManager) list.getLayoutManager()).releaseBounce(2);
				updateState(4, 0);
			}
		});
	}

	public void updateState(int state, int offset) {
		// Both state and offset are compared, so a repeated pair does nothing, while a new offset
		// in the same state still redraws.
		if (this.state != state || this.offset != offset) {
			final boolean changed = ((this.state != state) ? true : false);
			
			this.state = state;
			this.offset = offset;

			// Rebind item
			if (this.state != 0) {
				// State 0 is stored without a redraw. For other states, the bound holders are
				// searched for the refresh holder at the recorded position.
				List<FlexibleViewHolder> children = this.adapter.getBoundViewHolders();
				
				for(FlexibleViewHolder holder : children) {
					if (holder instanceof OverscrollToRefreshItem.ViewHolder && holder.getAdapterPosition() == this.position) {
						ViewHolder refreshHolder = (ViewHolder)holder;
						
						// Payloads are passed as null, which bindRefresh never reads.
						this.bindRefresh(adapter, refreshHolder, this.position, null);
						
						// The tip text is set only when the state itself changed, not on each
						// offset step.
						if (changed) {
							if (state == 1) {
								refreshHolder.tvTips.setText("");
							} else if (state == 2) {
								refreshHolder.tvTips.setText("");
							} else if (state == 3) {
								refreshHolder.tvTips.setText("");
							} else if (state == 4) {
								refreshHolder.tvTips.setText("");
							}
						}

						// The loop stops at the first match. If the row is not bound, nothing is
						// drawn and the new state shows at the next normal bind.
						break;
					}
				}

			}
		}
	}

	
}
