/*
 * Displays three market quotes in one home-list row, built from raw quote text. The caller fills
 * quoteRows, one string per quote, before the row is bound. bindViewHolder cuts out the text
 * between the first and last double quote of each row and splits it on commas. It then works out
 * the current value, change and percent change, and writes them into the matching pair of views,
 * colored by direction. The first two rows supply current and previous values from which the
 * change is computed, while later rows already carry the change and percent.
 */
package com.ixmenia.home;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class StockItem extends FlexibleItem {
    /**
     * Set by the caller before binding. If it is null or empty, the views are left unchanged.
     */
    public String[] quoteRows;

    @Override
    public int getLayoutId() {
        return R.layout.home_stock_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // each row holds a quoted, comma separated quote record
        if (quoteRows == null || quoteRows.length <= 0)
            return;

        for (int i = 0; i < quoteRows.length; i++) {
            // The trimmed string is written back into the array, so binding changes the caller's
            // data.
            quoteRows[i] = quoteRows[i].trim();
            int begin = quoteRows[i].indexOf("\"");
            int end = quoteRows[i].lastIndexOf("\"");
            // Takes the text strictly between the outer quotes. A row with no quote makes end -1,
            // and a row with one quote puts begin + 1 past end; in both cases substring throws.
            String quoteBody = quoteRows[i].substring(begin + 1, end);
            // An empty or blank body skips the row and leaves its views as they were.
            if (quoteBody != null && !quoteBody.trim().contentEquals("")) {
                String[] quoteValues = quoteBody.split(",");

                // Row 0 fills the SZ views, row 1 the SC views, and every later row the HS views,
                // so with more than three rows the last one wins.
                if (i == 0) {
                    // Fields 3 and 2 are the current and previous values. For example, 10.50 and
                    // 10.00 give an increase of 0.50 and a percent of 5.00, shown as "+0.50
                    // +5.00%↑". A previous value of 0 makes the percent infinite or NaN. Missing
                    // fields throw ArrayIndexOutOfBoundsException, and non-numeric fields throw
                    // NumberFormatException.
                    float currValue = Float.parseFloat(quoteValues[3]); // 当前值
                    float increase = currValue - Float.parseFloat(quoteValues[2]); // 涨跌额
                    float percent = increase / Float.parseFloat(quoteValues[2]) * 100; // 涨跌幅

                    // A rise adds an explicit plus sign and an up arrow. A fall shows its own
                    // minus sign and a down arrow. No change gets neither and is shown in dark
                    // gray. The state and value views always share one color.
                    if (increase > 0) { // 上升
                        holder.tvSZState.setTextColor(0xFFEE0019);
                        holder.tvSZValue.setTextColor(0xFFEE0019);
                        holder.tvSZState.setText(String.format("%s%.2f %s%.2f%%↑", "+", increase, "+", percent));
                    } else if (increase < 0) { // 下降
                        holder.tvSZState.setTextColor(0xFF00AB24);
                        holder.tvSZValue.setTextColor(0xFF00AB24);
                        holder.tvSZState.setText(String.format("%s%.2f %s%.2f%%↓", "", increase, "", percent));
                    } else { // 不变
                        holder.tvSZState.setTextColor(Color.DKGRAY);
                        holder.tvSZValue.setTextColor(Color.DKGRAY);
                        holder.tvSZState.setText(String.format("%s%.2f %s%.2f%%", "", increase, "", percent));
                    }

                    holder.tvSZValue.setText(String.format("%.2f", currValue));
                } else if (i == 1) {
                    float currValue = Float.parseFloat(quoteValues[3]); // 当前值
                    float increase = currValue - Float.parseFloat(quoteValues[2]); // 涨跌额
                    float percent = increase / Float.parseFloat(quoteValues[2]) * 100; // 涨跌幅

                    if (increase > 0) { // 上升
                        holder.tvSCState.setTextColor(0xFFEE0019);
                        holder.tvSCValue.setTextColor(0xFFEE0019);
                        holder.tvSCState.setText(String.format("%s%.2f %s%.2f%%↑", "+", increase, "+", percent));
                    } else if (increase < 0) { // 下降
                        holder.tvSCState.setTextColor(0xFF00AB24);
                        holder.tvSCValue.setTextColor(0xFF00AB24);
                        holder.tvSCState.setText(String.format("%s%.2f %s%.2f%%↓", "", increase, "", percent));
                    } else { // 不变
                        holder.tvSCState.setTextColor(Color.DKGRAY);
                        holder.tvSCValue.setTextColor(Color.DKGRAY);
                        holder.tvSCState.setText(String.format("%s%.2f %s%.2f%%", "", increase, "", percent));
                    }

                    holder.tvSCValue.setText(String.format("%.2f", currValue));
                } else {
                    // Later rows read the current value from field 1 and take the change and
                    // percent directly from fields 2 and 3, dropping any % sign. For example,
                    // fields 3200.5, -12.3 and -0.38% show "3200.50" and "-12.30 -0.38%↓".
                    float currValue = Float.parseFloat(quoteValues[1]); // 当前值
                    float increase = Float.parseFloat(quoteValues[2]); // 涨跌额
                    float percent = Float.parseFloat(quoteValues[3].replace("%", "")); // 涨跌幅

                    if (increase > 0) { // 上升
                        holder.tvHSState.setTextColor(0xFFEE0019);
                        holder.tvHSValue.setTextColor(0xFFEE0019);
                        holder.tvHSState.setText(String.format("%s%.2f %s%.2f%%↑", "+", increase, "+", percent));
                    } else if (increase < 0) { // 下降
                        holder.tvHSState.setTextColor(0xFF00AB24);
                        holder.tvHSValue.setTextColor(0xFF00AB24);
                        holder.tvHSState.setText(String.format("%s%.2f %s%.2f%%↓", "", increase, "", percent));
                    } else { // 不变
                        holder.tvHSState.setTextColor(Color.DKGRAY);
                        holder.tvHSValue.setTextColor(Color.DKGRAY);
                        holder.tvHSState.setText(String.format("%s%.2f %s%.2f%%", "", increase, "", percent));
                    }

                    holder.tvHSValue.setText(String.format("%.2f", currValue));
                }
            }
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Generic entry point from the adapter. The cast holds because createViewHolder returns
        // this ViewHolder.
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * Only binds its views; every text and color is set in StockItem.bindViewHolder.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_sz_state)
        public TextView tvSZState;
        @BindView(R.id.tv_sz_value)
        public TextView tvSZValue;
        @BindView(R.id.tv_sc_state)
        public TextView tvSCState;
        @BindView(R.id.tv_sc_value)
        public TextView tvSCValue;
        @BindView(R.id.tv_hs_state)
        public TextView tvHSState;
        @BindView(R.id.tv_hs_value)
        public TextView tvHSValue;

        public ViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            ButterKnife.bind(this, itemView);
        }
    }
}
