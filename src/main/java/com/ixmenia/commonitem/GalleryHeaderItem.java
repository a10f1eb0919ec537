/*
 * Shows a horizontal image pager with a page indicator as a header row, with one page per JSON
 * object in items, each page as wide as the screen and itemHeight tall. The holder builds its own
 * inner FlexibleAdapter from createPages when it is created. bindHeader later restores the
 * remembered page, and rebuilds the pages when the header's list differs from the one the holder
 * was filled from. The holder's change listener writes the visible page back into currentPage, and
 * onClick stamps that page on the clicked view.
 */
package com.ixmenia.commonitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class GalleryHeaderItem extends AbstractHeaderItem implements View.OnClickListener {

	/**
	 * -1 means no page change has been reported yet, so bindHeader skips restoring a position.
	 */
	private int currentPage = -1;
	private int itemHeight;
	private JSONArray items;

	private View.OnClickListener	 clickListener = null;

	public GalleryHeaderItem(JSONArray items, int itemHeight, View.OnClickListener listener) {
		this.items = items;
		this.itemHeight = itemHeight;
		
		this.clickListener = listener;
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_gallery_header;
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(this, view, adapter);
	}

	@Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

	public static class ViewHolder extends FlexibleViewHolder implements DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

		@BindView(R.id.gallery) public DiscreteScrollView pager;
		@BindView(R.id.pager_indicator) PagerIndicator indicator;
		
		public FlexibleAdapter<FlexibleItem> adapter;
		/** The list the pages were built from. */
		JSONArray items;

		public ViewHolder(GalleryHeaderItem item, View view, FlexibleAdapter adapter) {
			super(view, adapter);

			ButterKnife.bind(this, view);

			
			// The row height is set only here, from the item that creates the holder; later binds
			// of other gallery items leave it as it is.
			ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
            layoutParams.height = item.itemHeight;
            this.itemView.setLayoutParams(layoutParams);
            
			pager.setOrientation(Orientation.HORIZONTAL);
			pager.addOnItemChangedListener(this);
    		pager.setHasFixedSize(true);
            pager.setItemTransformer(new ScaleTransformer.Builder()
                    .setScale(1.0f)
                    .build());

            ((SimpleItemAnimator)pager.getItemAnimator()).setSupportsChangeAnimations(false);
            
            // Keeping the source list lets bindHeader tell, by reference, whether this holder
            // shows another header's pages.
            this.items = item.items;
            this.adapter = new FlexibleAdapter<FlexibleItem>(item.createPages(this.itemView.getContext()));
            pager.setAdapter(this.adapter);
            
            indicator.setPageCount(this.adapter.getItemCount());
		}

		@Override
		public void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
			// super.adapter is the outer list's adapter, so this fetches the gallery header at
			// this holder's row and records the page on that item, where it outlives recycling of
			// the holder.
			GalleryHeaderItem item = (GalleryHeaderItem)super.adapter.getItem(getAdapterPosition());
			item.currentPage = adapterPosition;
			this.indicator.setSelectedIndex(adapterPosition);
		}
	}

	public List<FlexibleItem> createPages(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		List<FlexibleItem> pages = new ArrayList<FlexibleItem>();
		// A null or empty list yields no pages, so the pager and indicator end up with zero pages.
		if (null != this.items && this.items.size() > 0) {
			for (int i = 0; i < this.items.size(); ++i) {
				JSONObject image = this.items.getJSONObject(i);

				ImageItem pageItem = new ImageItem(image, dm.widthPixels, itemHeight, this);
				pages.add(pageItem);
			}
		}

		return pages;
	}
	
	/**
	 * Only the reference changes here; the pages are rebuilt on the next bind, when bindHeader
	 * sees a list other than the holder's.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		bindHeader(adapter, (ViewHolder)holder, position, payloads);
	}

	public void bindHeader(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Bind the data as usual...
        if (this.currentPage >= 0 && null != this.items && this.currentPage < this.items.size()) {
        	// This runs only for a page inside 0..size-1. For example, currentPage 2 with three
        	// items restores the third page, while -1, or an index beyond a shrunk list, is
        	// ignored.
        	holder.pager.scrollToPosition(this.currentPage);
        	holder.indicator.setSelectedIndex(this.currentPage);
        }
        
        // Fill the pager again when its pages come from another list than this header's
        if (holder.items != this.items) {
        	// The comparison is by reference, so a new JSONArray with the same content still
        	// rebuilds, and an array edited in place does not.
        	holder.items = this.items;
        	List<FlexibleItem> pages = this.createPages(holder.itemView.getContext());
        	holder.adapter.updateDataSet(pages);
        	holder.indicator.setPageCount(pages.size());
        }
	}
	
	@Override
	public void onClick(View v) {
		if (null != clickListener) {
			// The listener can read the tag to learn which page was showing; the tag is -1 if no
			// page change was reported.
			v.setTag(this.currentPage);
			clickListener.onClick(v);
		}
		
	}
}
