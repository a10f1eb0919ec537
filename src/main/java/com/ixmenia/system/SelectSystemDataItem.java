/*
 * A list row that shows one NamedId's name and, when tapped, hands that NamedId to the
 * SelectSystemDataFragment given at construction. The nested ViewHolder shrinks the left icon to
 * zero width and hides the value text and arrow, so only the title shows. bindData fills the title
 * and keeps the adapter for isLastItem.
 */
package com.ixmenia.system;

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
import com.solbetec.media2.NamedId;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectSystemDataItem extends FlexibleItem {

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_flag)
        public RoundedImageView ivFlag;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_value)
        public TextView tvValue;
        @BindView(R.id.iv_arrow)
        public ImageView ivArrow;

        public ViewHolder(final View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            // NOTE: 收起图标宽度, 并隐藏数值文本与箭头
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivFlag.getLayoutParams();
            layoutParams.width = 0;
            // The 7dp left margin stays even though the icon width is 0, so the title still starts
            // a little in from the edge.
            layoutParams.leftMargin = DisplayUtils.dpToPx(tvTitle.getContext(), 7.0F);
            ivFlag.setLayoutParams(layoutParams);
            tvValue.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);
        }

        @Override
        public void onClick(final View view) {
            // The item is looked up by its adapter position at click time; if none is found there,
            // the click is ignored.
            int position = getFlexibleAdapterPosition();
            SelectSystemDataItem item = (SelectSystemDataItem) adapter.getItem(position);
            if (item == null) return;

            // NOTE: 发送通知
            item.listenerRef.get().saveSelectedData(item.data);
        }
    }

    // Item data
    private NamedId data;

    // Listener
    private WeakReference<SelectSystemDataFragment> listenerRef;
    // Adapter
    private FlexibleAdapter adapter;

    public SelectSystemDataItem(NamedId data, SelectSystemDataFragment listener) {
        this.data = data;

        // Only a weak reference is kept, so the row does not by itself keep the fragment
        // reachable.
        this.listenerRef = new WeakReference<SelectSystemDataFragment>(listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_value_right;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder,
                               int position, List payloads) {
        bindData(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindData(FlexibleAdapter adapter, final ViewHolder holder,
                         int position, List payloads) {

        // Only the first adapter to bind this item is kept; isLastItem compares against that
        // adapter's count.
        if (this.adapter == null) {
            this.adapter = adapter;
        }

        holder.tvTitle.setText(data.name);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public boolean isSelectable(int position) {
        // Only position 0 counts as selectable.
        return position == 0;
    }

    @Override
    public boolean isLastItem(int position) {
        // False until the item has been bound once. After that it is true only for the adapter's
        // final position, e.g. position 9 of 10 items.
        return null != this.adapter && position == this.adapter.getItemCount() - 1;
    }

}
