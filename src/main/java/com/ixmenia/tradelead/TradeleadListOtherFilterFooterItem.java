/*
 * Shows the button at the foot of a filter list. Pressing it calls toggleFilter(-1) and then
 * loadTradeleads(true) on the owning fragment. The row has no per-position content, so all of its
 * styling is applied once when the holder is built, and binding does nothing.
 */
package com.ixmenia.tradelead;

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

public class TradeleadListOtherFilterFooterItem extends FlexibleItem {
    /**
     * A weak reference, so the row does not keep the fragment reachable. The click path checks it
     * for null.
     */
    private WeakReference<TradeleadListFragment> parentRef;
    public TradeleadListOtherFilterFooterItem(TradeleadListFragment parent) {
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_other_filter_footer_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * Nothing in the row depends on its position or on fragment state, so there is nothing to
     * bind.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {

    }
    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.btn_filter) public Button btnFilter;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The button gets a shape with 4dp rounded corners. Normally it has a 1dp border in
            // the accent color on a transparent fill. When pressed, the same shape is filled with
            // that color and has no border.
            int cornerRadius = DisplayUtils.dpToPx(itemView.getContext(), 4.0F);
            int color = ContextCompat.getColor(itemView.getContext(), R.color.colorAccentDark_light);
            GradientDrawable normal = DrawableUtils.createStrokedRect(cornerRadius, Color.TRANSPARENT, DisplayUtils.dpToPx(itemView.getContext(), 1.0F), color);
            GradientDrawable pressed = DrawableUtils.createStrokedRect(cornerRadius, color, 0, color);
            btnFilter.setBackground(DrawableUtils.createStateList(normal, pressed));
            // The holder is the button's listener, so button clicks reach onClick below.
            btnFilter.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the button triggers the reload. Clicks anywhere else go to the base holder's
            // handling.
            if (view == btnFilter) {
                int position = getAdapterPosition();
                TradeleadListOtherFilterFooterItem item = (TradeleadListOtherFilterFooterItem) adapter.getItem(position);
                // Does nothing if the row is no longer in the adapter or the fragment has been
                // collected.
                if (item != null && item.parentRef.get() != null) {
                    item.parentRef.get().toggleFilter(-1);
                    item.parentRef.get().loadTradeleads(true);
                }
            } else {
                super.onClick(view);
            }
        }
    }
}
