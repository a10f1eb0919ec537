/*
 * Section header for the VIP charge list that shows no text and serves only as a 20 dp transparent
 * gap across the row. The adapter calls createViewHolder, whose holder binds the shared
 * section-header layout through ButterKnife, hides both text views and shrinks the row.
 * bindViewHolder then has nothing to fill.
 */
package com.ixmenia.usercenter.vip;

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

public class ChargeCategoryHeaderItem extends AbstractHeaderItem<ChargeCategoryHeaderItem.ViewHolder> {
    public int sectionId = 0;
    public ChargeCategoryHeaderItem(int id) {
        sectionId = id;
    }
    @Override
    public int getLayoutId() {
        return R.layout.common_item_section_header;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // The header always fills the whole row.
        return spanCount;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // The header only adds spacing; there is nothing to bind.
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title) public TextView tvTitle;
        @BindView(R.id.tv_more) public TextView tvMore;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            setFullSpan(true);

            tvTitle.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);

            // The height is set once when the holder is created, not on each bind, so every reused
            // header keeps 20 dp. The layout params are edited in place, so the inflated view must
            // already have them.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = DisplayUtils.dpToPx(itemView.getContext(), 20.0F);
            itemView.setLayoutParams(params);
            // Colour 0 is fully transparent, so the list background shows through the gap.
            itemView.setBackgroundColor(0);
        }
    }
}
