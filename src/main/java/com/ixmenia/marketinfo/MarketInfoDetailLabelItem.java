/*
 * Shows one block of body text in a row whose height is computed from the text itself.
 * getItemHeight measures the wrapped text at 14sp across the screen width minus 16dp and adds 8dp,
 * and each bind sets the text and that height together.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * 行情详情的Adapter条目，用于正文标签
 */
public class MarketInfoDetailLabelItem extends FlexibleItem<MarketInfoDetailLabelItem.ViewHolder> {
    private String text;

    public MarketInfoDetailLabelItem(String txt) {
        text = txt;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_label_item;
    }

    public int getItemHeight(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int spacing = 8; //各4dp的间隔

        int fontSize = 14;
        int px_ts = DisplayUtils.spToPx(context, fontSize);
        int px_w = dm.widthPixels - DisplayUtils.dpToPx(context, 16); //2边各8dp的间隔
        // The measured height depends on the text, the 14sp size in pixels and the available
        // width, so longer text or a narrower screen gives a taller row.
        int px_h = DisplayUtils.measureTextHeight(text, px_ts, px_w, 0);

        return px_h + DisplayUtils.dpToPx(context, spacing);
    }

    @Override
    public MarketInfoDetailLabelItem.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailLabelItem.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailLabelItem.ViewHolder holder, int position, List payloads) {
        holder.tvDetail.setText(text);
        // Recomputed on every bind because a reused holder may have been sized for a different
        // text.
        holder.itemView.getLayoutParams().height = getItemHeight(holder.itemView.getContext());
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_detail)
        public TextView tvDetail;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }

}
