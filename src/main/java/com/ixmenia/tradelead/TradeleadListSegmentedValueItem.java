/*
 * Draws one segmented-choice row and writes the user's pick back into the fragment. The row
 * position decides which setting the row edits: position 1 is the type, position 2 the delivery
 * mode, and any other position the transport mode. Each option carries a string value one higher
 * than the fragment's zero-based index. Binding formats index + 1, and a selection parses the
 * value and subtracts 1. The same position test appears in bind and in onSelectionChanged, so a
 * change to the row order must be made in both.
 */
package com.ixmenia.tradelead;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.segmentedgroup.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.util.List;

public class TradeleadListSegmentedValueItem extends FlexibleItem {
    private WeakReference<TradeleadListFragment> parentRef;
    public TradeleadListSegmentedValueItem(TradeleadListFragment parent) {
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_segmented_value_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
        // Positions other than 1 and 2, including 0, go to the transport branch.
        if (position == 1) {
            holder.tvTitle.setText("类别");
            try {
                holder.sgValue.setOptions(new String[]{ "出售", "求购", "转让" }, new String[]{ "1", "2", "3" });
                // Example: typeIndex 1 formats to "2", which selects the second option.
                holder.sgValue.setByValue(String.format("%d", parentRef.get().typeIndex + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (position == 2) {
            holder.tvTitle.setText("送货");
            try {
                holder.sgValue.setOptions(new String[]{ "自提", "送货" }, new String[]{ "1", "2" });
                holder.sgValue.setByValue(String.format("%d", parentRef.get().deliverModeIndex + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.tvTitle.setText("运输");
            try {
                holder.sgValue.setOptions(new String[]{ "车运", "船运", "自提" }, new String[]{ "1", "2", "3" });
                holder.sgValue.setByValue(String.format("%d", parentRef.get().transportModeIndex + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder implements SegmentedGroup.OnSelectionChangedListener {
        @BindView(R.id.tv_title) public TextView tvTitle;
        @BindView(R.id.sg_value) public SegmentedGroup sgValue;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The listener is registered once per holder here, not on each bind.
            sgValue.setOnSelectionChangedListener(this);
        }

        @Override
        public void onSelectionChanged(String name, String value) {
            // The position is read when the callback fires, so a reused holder edits whichever
            // setting its current row stands for.
            int position = getAdapterPosition();
            TradeleadListSegmentedValueItem item = (TradeleadListSegmentedValueItem) adapter.getItem(position);
            if (item != null && item.parentRef.get() != null) {
                if (position == 1) {
                    // Values are the strings set in bind, so the pick maps back to a zero-based
                    // index: value "3" stores 2.
                    item.parentRef.get().typeIndex = Integer.valueOf(value) - 1;
                } else if (position == 2) {
                    item.parentRef.get().deliverModeIndex = Integer.valueOf(value) - 1;
                } else {
                    item.parentRef.get().transportModeIndex = Integer.valueOf(value) - 1;
                }
            }
        }
    }
}
