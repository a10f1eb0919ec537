/*
 * Shows one purchase record, held as a JSON object, as a list row. The row holds the purchased
 * category names, the validity range reformatted to whole days, and the membership level as a
 * colored label from CodeLabels. bindViewHolder sets the row's own height from measureHeight,
 * which predicts how tall the wrapped title will be at the screen width.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CodeLabels;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MarketInfoOrderItem extends FlexibleItem<MarketInfoOrderItem.ViewHolder> {

    public JSONObject info;

    public MarketInfoOrderItem(JSONObject info) {
        super();
        this.info = info;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_order_item;
    }

    /**
     * Measures the same title text that bindViewHolder sets, at 14 sp, wrapped to the screen width
     * minus 72 dp, and adds a fixed 40 dp. The two format strings must stay identical or the
     * height will not match. For example, a title wrapping to three lines gets three line heights
     * plus 40 dp.
     */
    public int measureHeight(Context context) {
        String title = String.format("订购栏目: %s", info.getString("purchase_category_names"));
        int width = context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 72);
        return DisplayUtils.measureTextHeight(title, DisplayUtils.spToPx(context, 14), width, 0) +
                DisplayUtils.dpToPx(context, 40);
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder,
                               int position, List payloads) {
        holder.tvTitle.setText(String.format("订购栏目: %s", info.getString("purchase_category_names")));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Both dates must match the yyyy-MM-dd HH:mm:ss pattern and are shown as yyyy/MM/dd.
            // If either fails to parse, the text is cleared, so a recycled row shows no stale
            // range.
            Date date0 = format.parse(info.getString("start_date"));
            Date date1 = format.parse(info.getString("end_date"));
            SimpleDateFormat format0 = new SimpleDateFormat("yyyy/MM/dd");
            holder.tvTime.setText(String.format("有效期: %s至%s", format0.format(date0), format0.format(date1)));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvTime.setText(null);
        }

        // The level picks both the label text and its background color through CodeLabels.
        int level = info.getIntValue("vip_level");
        holder.tvType.setText(CodeLabels.getMembershipName(level));
        holder.tvType.setBackgroundColor(CodeLabels.getLevelColor(holder.itemView.getContext(), level));

        // The height is recomputed on every bind, so rows with long category lists grow taller. It
        // is written straight into the view's existing layout params.
        holder.itemView.getLayoutParams().height = measureHeight(holder.itemView.getContext());
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_time)
        public TextView tvTime;

        @BindView(R.id.tv_type)
        public TextView tvType;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }
}
