/*
 * A list row that shows one product JSON object: a title made from name, spec and place of origin,
 * the detail text, the price with two decimals, a unit label and the category path. The adapter
 * gets a holder through createViewHolder, which calls newViewHolder, and then calls the untyped
 * bindViewHolder, which forwards to the typed overload. On every bind the row height is set from
 * measureHeight, which rebuilds the same title and adds up the estimated wrapped-text heights.
 */
package com.ixmenia.saleproduct;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;

import java.util.List;

/**
 * 产品详情项
 */

public class ProductDetailItem extends FlexibleItem {
    /**
     * Read on every bind and by measureHeight, so changing it affects both the text and the
     * computed row height on the next bind.
     */
    public JSONObject product;

    public ProductDetailItem(final JSONObject product) {
        this.product = product;
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_detail_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder inHolder, int position, List payloads) {
        // Casts to this item's own ViewHolder; a holder created for another item type would throw
        // ClassCastException here.
        this.bindViewHolder(adapter, (ViewHolder) inHolder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List<Object> payloads) {
        String name = JsonUtils.getString(product, "name", "");
        String spec = JsonUtils.getString(product, "spec", "");
        if(spec != null && spec.length() > 0) {
            // Parts are joined by single spaces and empty parts are skipped, e.g. name "Steel",
            // spec "Q235", madeplace "" gives "Steel Q235".
            name += " " + spec;
        }
        String madeplace = JsonUtils.getString(product, "madeplace", "");
        if(madeplace != null && madeplace.length() > 0) {
            name += " " + madeplace;
        }

        holder.tvTitle.setText(name);
        String detail = JsonUtils.getString(product, "detail", "");
        holder.tvDetail.setText(detail);
        float price = JsonUtils.getFloat(product, "price", 0.00f);
        // A missing price falls back to 0, shown as "0.00"; 12.5 shows as "12.50", with the
        // decimal separator taken from the default locale.
        holder.tvPrice.setText(String.format("%.2f", price));
        String unit_name = JsonUtils.getString(product, "unit_name", "吨");
        // Without a unit_name the label falls back to "元/吨".
        holder.tvUnit.setText(String.format("元/%s", unit_name));
        String cat = JsonUtils.getString(product, "full_category_names", "");
        if(cat != null && cat.length() > 0)
            cat = cat.replace(",", " ");
        holder.tvCategory.setText(cat);

        // The height is overwritten on each bind so that a recycled row does not keep the height
        // of the product it showed before.
        holder.itemView.getLayoutParams().height = measureHeight(holder.itemView.getContext());
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_detail)
        public TextView tvDetail;

        @BindView(R.id.tv_price)
        public TextView tvPrice;

        @BindView(R.id.tv_unit)
        public TextView tvUnit;

        @BindView(R.id.tv_category)
        public TextView tvCategory;

        public ViewHolder(ProductDetailItem d, final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Estimates the row height in pixels as a fixed 58dp plus the wrapped heights of the title and
     * the detail at 14sp. Both texts wrap to the screen width minus 16dp. For example, at density
     * 2 on a 1080px-wide screen the base is 116px and the wrap width is 1048px. The title must be
     * built exactly as in bindViewHolder, or the measured height will not match the shown text.
     */
    public int measureHeight(final Context context) {
        int height = DisplayUtils.dpToPx(context, 50 + 8);

        int textSize = DisplayUtils.spToPx(context, 14);

        // 标题高度
        String name = JsonUtils.getString(product, "name", "");
        String spec = JsonUtils.getString(product, "spec", "");
        if(spec != null && spec.length() > 0)
            name += " " + spec;
        String madeplace = JsonUtils.getString(product, "madeplace", "");
        if(madeplace != null && madeplace.length() > 0)
            name += " " + madeplace;
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 16);
        height += DisplayUtils.measureTextHeight(name, textSize, maxWidth, 0);

        // 简介高度
        String detail = JsonUtils.getString(product, "detail", "");
        height += DisplayUtils.measureTextHeight(detail, textSize, maxWidth, 0);

        return  height;
    }
}
