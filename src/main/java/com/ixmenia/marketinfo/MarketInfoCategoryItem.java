/*
 * Shows one child of the owning fragment's current category as a button in a horizontal list. All
 * data is read on demand from the fragment's category "children" array, indexed by adapter
 * position. Each bind sets the button's text, colour and width: blue when the position equals the
 * fragment's selectedIndex, light gray otherwise. A click on the view holder resolves the item
 * through the adapter and calls the fragment's selectCategory with the same position.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class MarketInfoCategoryItem extends FlexibleItem<MarketInfoCategoryItem.CategoryViewHolder> {
    /**
     * Held weakly so the item does not keep the fragment alive; every use calls get() without a
     * null check, so the fragment must still exist while items are bound or clicked.
     */
    private WeakReference<MarketInfoListFragment> fragmentRef;

    public MarketInfoCategoryItem(MarketInfoListFragment fragment) {
        fragmentRef = new WeakReference<MarketInfoListFragment>(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_list_category_item;
    }

    /**
     * The width is 16dp of padding plus the text measured at 16sp. For example, at density 2 a
     * label measuring 100px gives 32 + 100 = 132px.
     */
    public int getChildWidth(Context context, int pos) {
        JSONObject category = fragmentRef.get().category.getJSONArray("children").getJSONObject(pos);
        TextPaint tp = new TextPaint();
        tp.setTextSize(DisplayUtils.spToPx(context, 16));
        int width = (int)(DisplayUtils.dpToPx(context, 16.0F) + tp.measureText(category.getString("text")));
        return width;
    }

    @Override
    public CategoryViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new CategoryViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, CategoryViewHolder holder, int pos, List payload) {
        JSONObject category = fragmentRef.get().category.getJSONArray("children").getJSONObject(pos);
        Button btnCategory = (Button) holder.itemView;
        btnCategory.setText(category.getString("text"));
        // Selection is decided by position only, so the colours follow selectedIndex even if the
        // children array changes order.
        if (pos == fragmentRef.get().selectedIndex) {
            btnCategory.setTextColor(Color.parseColor("#0082C7"));
        } else {
            btnCategory.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_gray));
        }
        // Writes straight into the existing layout params, replacing the layout's width on every
        // bind.
        holder.itemView.getLayoutParams().width = getChildWidth(holder.itemView.getContext(), pos);
    }

    public static class CategoryViewHolder extends FlexibleViewHolder {

        public CategoryViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void onClick(View view) {
            // The position from getAdapterPosition() is used both as the adapter index and, through selectCategory,
            // as the index into the children array.
            int pos = getAdapterPosition();
            MarketInfoCategoryItem categoryItem = (MarketInfoCategoryItem)adapter.getItem(pos);
            MarketInfoListFragment fragment = categoryItem.fragmentRef.get();
            fragment.selectCategory(pos);
        }
    }
}
