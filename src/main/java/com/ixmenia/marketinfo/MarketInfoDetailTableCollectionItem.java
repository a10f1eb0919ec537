/*
 * Draws one cell of a horizontally scrolling table, reading its text, colours and span from the
 * shared table item it was built with. The flat adapter position is split column by column into a
 * row index and a column index. These pick the string to show, whether the header styling of row 0
 * applies, and the row's span size. Cell width is derived from the screen width, so every cell in
 * a table gets the same width.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.util.List;

public class MarketInfoDetailTableCollectionItem extends FlexibleItem<MarketInfoDetailTableCollectionItem.ViewHolder> {

    /**
     * Shared by every cell of the same table; its rows and widths are read on each bind and span
     * lookup.
     */
    private MarketInfoDetailTableItem tableItem;
    public MarketInfoDetailTableCollectionItem(MarketInfoDetailTableItem tableItem) {
        super();
        this.tableItem = tableItem;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_collection_item;
    }

    @Override
    public int getSpanSize(int totalWidth, int position) {
        int numRows = tableItem.rows.size();
        // Positions run down each column before moving right, so with 3 rows position 7 falls in
        // row 1, and the span size is widths.get(1).
        int rowIndex = position % numRows;
        return tableItem.widths.get(rowIndex);
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailTableCollectionItem.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailTableCollectionItem.ViewHolder holder, int position, List payloads) {
        int numRows = tableItem.rows.size();
        // Same split as getSpanSize: with 3 rows, position 7 gives row 7 % 3 = 1 and column 7 / 3
        // = 2, so the cell shows rows.get(1).get(2).
        int rowIndex = position % numRows;
        int columnIndex = position / numRows;

        // Row 0 is the header row: it gets its own colours, a visible bottom splitter and, further
        // down, the larger 14 sp text.
        if(rowIndex == 0)
        {
            holder.spliterTop.setBackgroundColor(0xfff1ede8);
            holder.spliterBottom.setBackgroundColor(0xffcac4bd);
            holder.spliterBottom.setVisibility(View.VISIBLE);
            holder.tvTitle.setBackgroundColor(0xfff2e8dc);
        }
        else
        {
            holder.spliterTop.setBackgroundColor(0xffffffff);
            // The top splitter colour, bottom splitter visibility and title background are set in
            // both branches, so a holder reused between header and body cells never keeps the
            // other kind's look.
            holder.spliterBottom.setVisibility(View.GONE);
            holder.tvTitle.setBackgroundColor(0xffeeeeee);
        }
        holder.spliterLeft.setBackgroundColor(0xffffffff);
        holder.spliterRight.setBackgroundColor(0xffcccac7);

        List<String> row = tableItem.rows.get(rowIndex);
        holder.tvTitle.setText(row.get(columnIndex));
        holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (rowIndex == 0) ? 14.0f : 13.0f);

        // Up to four columns share the screen width; fewer columns are stretched to fill it
        Context context = holder.itemView.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 px screen with 16 dp at 48 px leaves 1032 px, giving 258 px cells for
        // five or more columns and 344 px cells for three columns.
        int cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 16.0f)) /  4;
        if(tableItem.rows.size() > 0) {
            int columnCount = tableItem.rows.get(0).size();
            if(columnCount < 5) {
                cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 16.0f)) /  columnCount;
            }
        }
        // Written into the existing layout params on every bind; the height fills the table row.
        holder.itemView.getLayoutParams().width = cellWidth;
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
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
        }
    }
}
