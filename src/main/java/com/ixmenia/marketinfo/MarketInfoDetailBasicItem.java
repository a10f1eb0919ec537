/*
 * Shows the header row of a market-info detail page: the title, and a subtitle with a fixed label
 * and the relative creation time, red when the item was created today. The text comes from the
 * detail fragment's marketInfo, and the row height is recomputed from the wrapped title on every
 * bind.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MarketInfoDetailBasicItem extends FlexibleItem<MarketInfoDetailBasicItem.ViewHolder> {
    /**
     * Held weakly so the row does not keep the fragment alive; every use dereferences it without a
     * null check, so the fragment must outlive binding.
     */
    private WeakReference<MarketInfoDetailFragment> dataRef;

    public MarketInfoDetailBasicItem(MarketInfoDetailFragment f){
        dataRef = new WeakReference<>(f);
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_basic_item;
    }

    /**
     * 46dp of fixed space plus the title's measured height at 20sp wrapped to the screen width
     * less 16dp; e.g. at density 2 and font scale 1 on a 1080px screen, 92px plus the title
     * measured at 40px text within 1048px.
     */
    public int getItemHeight(Context c){
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        int nHeight = DisplayUtils.dpToPx(c, 46.0F);
        int nFontSize = DisplayUtils.spToPx(c, 20);
        int nRequiredWidth = metrics.widthPixels - DisplayUtils.dpToPx(c, 16.0F);
        nHeight += DisplayUtils.measureTextHeight(JsonUtils.getString(dataRef.get().marketInfo, "title", ""), nFontSize, nRequiredWidth, 0);
        return nHeight;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final ViewHolder holder, int position, List payload) {
        holder.tvTitle.setText(dataRef.get().marketInfo.getString("title"));
        // A parse failure lands in the catch, leaving the subtitle's text and color as they were.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(dataRef.get().marketInfo.getString("create_date"));
            holder.tvSubTitle.setText(String.format("星辰信息  %s", DisplayUtils.formatRelativeTime(date)));

            // Highlight items created today
            Calendar now = Calendar.getInstance();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Same year, month and day in the default time zone counts as today; e.g. an item from
            // 23:59 yesterday stays gray.
            if(now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.MONTH) == c.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
                holder.tvSubTitle.setTextColor(Color.RED);
            } else {
                holder.tvSubTitle.setTextColor(Color.GRAY);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }

        // Set on every bind so a recycled row takes this title's height.
        holder.itemView.getLayoutParams().height = getItemHeight(holder.itemView.getContext());
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_sub_title)
        public TextView tvSubTitle;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }
}
