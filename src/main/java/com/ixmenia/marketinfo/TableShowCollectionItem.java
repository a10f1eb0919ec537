/*
 * Renders one cell of a four-column table grid from a MarketInfoTableItem. The adapter position,
 * offset by one, gives the cell's row and column. Row 0 is styled as a header; in data rows the
 * fourth column is colored by the sign of its integer value. Span sizes and row heights come from
 * the same position arithmetic and the table's lists.
 */
package com.ixmenia.marketinfo;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class TableShowCollectionItem extends FlexibleItem {
    private MarketInfoTableItem table;
    public TableShowCollectionItem(MarketInfoTableItem table) {
        this.table = table;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_collection_item;
    }

    // The first two of every four cells take 2 spans, the last two take 3
    @Override
    public int getSpanSize(int spanCount, int position) {
        // Four cells use 2+2+3+3 = 10 spans, so a row fills exactly when spanCount is 10. For
        // example, position 7 gives index 6, column 2, and 3 spans.
        return ((position - 1) % 4 < 2) ? 2 : 3;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // For example, position 6 gives index 5, so row 1 and column 1.
        int row = (position - 1) / 4;
        int col = (position - 1) % 4;
        // Every color and visibility is set in both branches because recycled holders keep
        // whatever the previous cell set.
        if (row == 0) {
            holder.spliterTop.setBackgroundColor(0xFFF1EDE8);
            holder.spliterBottom.setBackgroundColor(0xFFCAC4BD);
            holder.spliterBottom.setVisibility(View.VISIBLE);
            holder.tvTitle.setBackgroundColor(0xFFF2E8DC);
        } else {
            holder.spliterTop.setBackgroundColor(Color.WHITE);
            holder.spliterBottom.setVisibility(View.GONE);
            holder.tvTitle.setBackgroundColor(0xFFEEEEEE);
        }
        holder.spliterLeft.setBackgroundColor(Color.WHITE);
        holder.spliterRight.setBackgroundColor(0xFFCCCAC7);
        // Requires table.rows to hold a list for this row with at least four entries, or get
        // throws.
        String title = table.rows.get(row).get(col);
        holder.tvTitle.setText(title);
        if (row == 0) {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        } else {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
        // A value above zero is shown in dark red and below zero in dark green. Zero, or text that
        // fails to parse, stays dark gray.
        if (col == 3 && row > 0) {
            try {
                if (Integer.valueOf(title).intValue() > 0) {
                    holder.tvTitle.setTextColor(0xFF7F0000);
                } else if (Integer.valueOf(title).intValue() < 0) {
                    holder.tvTitle.setTextColor(0xFF007F00);
                } else {
                    holder.tvTitle.setTextColor(Color.DKGRAY);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                holder.tvTitle.setTextColor(Color.DKGRAY);
            }
        } else {
            holder.tvTitle.setTextColor(Color.DKGRAY);
        }
        // The row height is read from table.columnWidths at the row index, so every cell in a row
        // gets the same height.
        holder.itemView.getLayoutParams().height = table.columnWidths.get(row).intValue();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.spliter_top)
        public View spliterTop;
        @BindView(R.id.spliter_left)
        public View spliterLeft;
        @BindView(R.id.spliter_bottom)
        public View spliterBottom;
        @BindView(R.id.spliter_right)
        public View spliterRight;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The width is forced to match parent so each cell fills the space of its spans.
            itemView.getLayoutParams().width = RecyclerView.LayoutParams.MATCH_PARENT;
        }
    }
}
