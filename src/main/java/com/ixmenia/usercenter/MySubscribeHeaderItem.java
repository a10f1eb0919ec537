/*
 * Acts as the section header for subscription tags, but its holder hides both text views and
 * shrinks the row to a transparent 20 dp strip. The public itemCount is read by MySubscribeItem to
 * find the last tag in its section. Binding sets nothing, so every instance looks the same.
 */
package com.ixmenia.usercenter;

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
import com.solbetec.util.DisplayUtils;

import java.util.List;

public class MySubscribeHeaderItem extends AbstractHeaderItem {

    /**
     * Holds the number of tags under this header; MySubscribeItem compares its own position with
     * itemCount - 1 to give the last row extra height.
     */
    public int itemCount = 0;

    static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_more)
        public TextView tvMore;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The shared section-header layout is reused, but both labels are hidden, which leaves
            // only the spacing.
            tvTitle.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.height = DisplayUtils.dpToPx(itemView.getContext(), 20);
            itemView.setLayoutParams(lp);
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_section_header;
    }

    @Override
    public int getSpanSize(int position, int itemCount) {
        return position;
    }

    public ViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
        bindHolder(adapter, (ViewHolder) holder, position, list);
    }

    /**
     * Left empty because the holder's constructor already sets up the whole appearance.
     */
    public void bindHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }
}
