/*
 * Supplies the footer row of the filter panel: a single button that closes the panel and reloads
 * products using the filter state already stored on the owning fragment. The row binds nothing per
 * position. The holder styles the button once when it is created and routes its clicks, reaching
 * the fragment through a weak reference.
 */
package com.ixmenia.saleproduct;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SaleProductListOtherFilterFooterItem extends FlexibleItem {
    private WeakReference<SaleProductListFragment> ownerRef;

    public SaleProductListOtherFilterFooterItem (SaleProductListFragment owner) {
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_other_filter_footer_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindItem(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    /**
     * The button's look is fixed when the holder is created, so nothing changes per bind.
     */
    public void bindItem(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.btn_filter)
        public Button btnFilter;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            // Both shapes share a 4dp corner radius and the accent color: one is transparent with
            // a 1dp accent outline, the other is solid accent with no stroke. createStateList
            // combines the two into the button's background.
            int cornerRadius = DisplayUtils.dpToPx(itemView.getContext(), 4.0F);
            int strokeWidth = DisplayUtils.dpToPx(itemView.getContext(), 1.0F);
            int normalStrokeColor = ContextCompat.getColor(itemView.getContext(), R.color.colorAccentDark_light);
            GradientDrawable strokeDrawable = DrawableUtils.createStrokedRect(cornerRadius, Color.TRANSPARENT, strokeWidth, normalStrokeColor);
            GradientDrawable solidDrawable = DrawableUtils.createStrokedRect(cornerRadius, normalStrokeColor, 0, normalStrokeColor);
            btnFilter.setBackground(DrawableUtils.createStateList(strokeDrawable, solidDrawable));
            // The holder registers itself as the listener, so button taps reach onClick below.
            btnFilter.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == btnFilter) {
                int position = getAdapterPosition();
                SaleProductListOtherFilterFooterItem item = (SaleProductListOtherFilterFooterItem) adapter.getItem(position);

                // Taps are dropped if no item is found at this position or the owner fragment is
                // no longer reachable. Unlike the filter rows, no animation check is made.
                if (item == null || item.ownerRef.get() == null) return;

                item.ownerRef.get().toggleFilter(-1);
                item.ownerRef.get().loadProducts(true);
            } else {
                // Clicks from any other view fall back to the base holder's handling.
                super.onClick(view);
            }
        }
    }
}
