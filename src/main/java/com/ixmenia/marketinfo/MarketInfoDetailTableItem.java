/*
 * Shows a whole table as one row of an outer list, with its cells laid out in a nested,
 * horizontally scrolling grid. The table item owns the cell strings and per-row widths and creates
 * one cell item per string, each pointing back to it. The view holder feeds those cells into its
 * own adapter and a bouncing grid layout manager. That manager asks the holder for the current
 * horizontal scroll offset and is given bounds that let the table scroll just far enough to show
 * its last column.
 */
package com.ixmenia.marketinfo;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MarketInfoDetailTableItem extends FlexibleItem<MarketInfoDetailTableItem.ViewHolder> {

    /**
     * One inner list of strings per table row; the cell items style row 0 as the header.
     */
    public List<List<String>> rows = null;
    /**
     * One entry per table row, used as that row's span size and summed into totalWidth.
     */
    public List<Integer> widths = null;

    private int totalWidth = 0;

    /**
     * Widths must not be null, since it is summed right away; widths 40, 30 and 30 give a
     * totalWidth of 100.
     */
    public MarketInfoDetailTableItem(List<List<String>> rows, List<Integer> widths)
    {
        super();
        this.rows = rows;
        this.widths = widths;
        for(int i = 0; i < this.widths.size(); ++i)
            this.totalWidth += this.widths.get(i);
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_table_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailTableItem.ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailTableItem.ViewHolder holder, int position, List payloads) {
        // Replaces the inner adapter's cells with fresh ones built from this item, then recomputes
        // the scroll bounds.
        holder.adapter.updateDataSet(getCollectionItems());
        holder.adjustScrollOffset();
    }

    /**
     * Every position reports a full span.
     */
    public boolean isFullSpan(int position) {
        return true;
    }

    public List<FlexibleItem> getCollectionItems()
    {
        List<FlexibleItem> result = new ArrayList<>();
        // Adds one cell per string across all rows, so the cell count equals the total number of
        // strings; null or empty rows yield an empty list.
        if(rows != null && rows.size() > 0) {
            for (int columnIndex = 0; columnIndex < rows.size(); ++columnIndex) {
                List<String> row = rows.get(columnIndex);
                for (int rowIndex = 0; rowIndex < row.size(); ++rowIndex) {
                    result.add(new MarketInfoDetailTableCollectionItem(this));
                }
            }
        }
        return result;
    }

    public int getTotalWidth()
    {
        return totalWidth;
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.table_recycler_view)
        public RecyclerView tableRecyclerView;

        /**
         * Inner adapter holding this table's cells, separate from the outer adapter this holder
         * belongs to.
         */
        public FlexibleAdapter<FlexibleItem> adapter;

        public ViewHolder(final MarketInfoDetailTableItem item, View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The row is made as tall, in pixels, as the summed widths, the same total passed to
            // the layout manager and to each span lookup.
            itemView.getLayoutParams().height = item.getTotalWidth();
            ((SimpleItemAnimator)tableRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            this.adapter = new FlexibleAdapter<FlexibleItem>(item.getCollectionItems());
            tableRecyclerView.setAdapter(this.adapter);
            final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(tableRecyclerView, item.getTotalWidth(), RecyclerView.HORIZONTAL, false);
            // Each cell's span comes from its own getSpanSize, that is, the width entry for its
            // row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
                @Override
                public int getSpanSize(int position) {
                    FlexibleItem flexibleItem = ViewHolder.this.adapter.getItem(position);
                    return flexibleItem.getSpanSize(item.getTotalWidth(), position);
                }
            });
            layoutManager.setOffsetProvider(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    // The offset is taken from the first visible cell: its column times the cell
                    // width, minus its left edge.
                    if(layoutManager.getItemCount() > 0) {
                        View child0 = null;
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        if(pos != RecyclerView.NO_POSITION) {
                            child0 = layoutManager.findViewByPosition(pos);
                        }
                        DisplayMetrics displayMetrics = ViewHolder.this.itemView.getContext().getResources().getDisplayMetrics();
                        if(child0 != null) {
                            int firstChildLeft = layoutManager.getDecoratedLeft(child0);

                            int columnIndex = pos / item.rows.size();
                            int cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(ViewHolder.this.itemView.getContext(), 16.0f)) /  4;
                            if(item.rows.size() > 0) {
                                int columnCount = item.rows.get(0).size();
                                if(columnCount < 5) {
                                    cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(ViewHolder.this.itemView.getContext(), 16.0f)) /  columnCount;
                                }
                            }
                            // Example: with 3 rows, first visible position 7 is in column 2; with
                            // 258 px cells and that cell's left edge at -40 px, the offset is 516
                            // + 40 = 556 px.
                            int left = cellWidth * columnIndex - firstChildLeft;
                            return left;
                        }
                    }
                    // Returned when there are no cells or no first visible view is found; the
                    // vertical offset always returns this value.
                    return Integer.MIN_VALUE;
                }

                @Override
                public int getVerticalOffset() {
                    return Integer.MIN_VALUE;
                }
            });
        }

        /**
         * Sets the layout manager's scroll bounds from the same column count and cell width the
         * cells use, measured against the screen width minus 16 dp.
         */
        private void adjustScrollOffset() {
            DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
            int position = getAdapterPosition();
            // The table item is read from the outer adapter at this holder's position, not taken
            // from the item the holder was built with.
            MarketInfoDetailTableItem item = (MarketInfoDetailTableItem)super.adapter.getItem(position);
            int rightBorder = 0;
            int itemWidth = displayMetrics.widthPixels - DisplayUtils.dpToPx(itemView.getContext(), 16.0f);
            if(item.rows.size() > 0) {
                int columnCount = item.rows.get(0).size();
                int cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(itemView.getContext(), 16.0f)) /  4;
                if(columnCount < 5) {
                    cellWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(itemView.getContext(), 16.0f)) /  columnCount;
                }
                // Total width of all columns together.
                rightBorder = columnCount * cellWidth;
            } else {
                rightBorder = itemWidth;
            }
            BounceHost host = (BounceHost)tableRecyclerView.getLayoutManager();
            // Only the right bound can be nonzero: 6 columns of 258 px in 1032 px give 1548 - 1032
            // = 516, while 3 columns of 343 px in 1031 px give 1029 - 1031 = -2, clamped to 0.
            host.setBounds(0, 0, Math.max(0, rightBorder - itemWidth), 0);
        }
    }
}
