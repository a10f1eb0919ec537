/*
 * Describes a full-width section header row for a FlexibleAdapter list: a title, an optional
 * tappable "more" label, a fixed height and a background colour, all set at construction. The
 * adapter asks the item for its layout and a holder, then calls bindViewHolder, which casts the
 * holder and hands it to bindHeader to push these values onto the recycled views. Drag and swipe
 * stay off unless the six- or seven-argument constructor turns them on.
 */
package com.ixmenia.commonitem;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class CommonSectionHeaderItem extends AbstractHeaderItem {
	
	private String title;			// 标题
	private String moreText;		// 更多值
	/**
	 * Height in pixels, written into the row's layout params on every bind.
	 */
	private int height;				// header 高度
	private int backgroundColor;	// 底色
	
	// header 可移动能力
	private boolean draggable = false;
	// header 可删除能力
	private boolean swipeable = false;
	
	/**
	 * When null, the more label is made inert at bind time; when set, the label becomes clickable
	 * and gets a drawable background.
	 */
	private View.OnClickListener clickListener = null;
	
	public CommonSectionHeaderItem(String title, String moreText, int height, int backgroundColor) {
		this(title, moreText, height, backgroundColor, false, false);
	}
	
	public CommonSectionHeaderItem(String title, String moreText, int height, int backgroundColor, boolean draggable, boolean swipeable) {
		this(title, moreText, height, backgroundColor, draggable, swipeable, null);
	} 

	public CommonSectionHeaderItem(String title, String moreText, int height, int backgroundColor, boolean draggable, boolean swipeable
			, View.OnClickListener clickListener) {
		this.title = title;
		this.moreText = moreText;
		this.height = height;
		this.backgroundColor = backgroundColor;
		
		this.draggable = draggable;
		this.swipeable = swipeable;
		this.clickListener = clickListener;
	} 

	@Override
	public int getLayoutId() {
		return R.layout.common_item_section_header;
	}	

	@Override
	public boolean isDraggable(int position) {
		return draggable;
	}

	@Override
	public boolean isSwipeable(int position) {
		return swipeable;
	}

	@Override
	public int getSpanSize(int spanCount, int position) {
		return spanCount;
	}

	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(this, view, adapter);
	}

	@Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

	public void bindHeader(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Bind the data as usual...
		holder.mTitle.setText(title);
		holder.mMore.setText(moreText);
		
		// Both branches set clickability, background and listener because holders are recycled.
		// Without the else, a header with no listener would keep the listener of the header last
		// bound to this holder.
		if (this.clickListener != null) {
			holder.mMore.setClickable(true);
			holder.mMore.setBackgroundResource(R.drawable.v4_action_empty_light);
			holder.mMore.setOnClickListener(this.clickListener);
		} else {
			holder.mMore.setClickable(false);
			holder.mMore.setBackgroundColor(Color.TRANSPARENT);
			holder.mMore.setOnClickListener(null);
		}

		// The existing params are changed and set back so the row is laid out again at this item's
		// height.
		ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
		layoutParams.height = this.height;
		holder.itemView.setLayoutParams(layoutParams);

		holder.itemView.setBackgroundColor(this.backgroundColor);
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		bindHeader(adapter, (ViewHolder)holder, position, payloads);
	}
    
    static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_title) public TextView mTitle;
        @BindView(R.id.tv_more) public TextView mMore;

        public ViewHolder(CommonSectionHeaderItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

        }
    }

}
