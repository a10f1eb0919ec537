/*
 * Turns one MemberHistory record into a clickable row of a FlexibleAdapter list that shows the
 * record's category name. The adapter asks the item for its layout, has it create a
 * CategoryViewHolder, and then binds the name into the row. A tap on the row reads the item back
 * from the adapter and packs its category into a JSON object. It then pushes a market info, trade
 * lead or sale product list fragment onto the activity's NavigationFragment, chosen by the
 * record's type.
 */
package com.ixmenia.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoListFragment;
import com.ixmenia.saleproduct.SaleProductListFragment;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;

import java.util.List;

public class CategoryItem extends FlexibleItem {

    /**
     * History record shown by this row; its categoryId, categoryName and type are read on bind and
     * on click.
     */
    private MemberHistory category;

    public CategoryItem(MemberHistory category) {
        this.category = category;
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_history_item;
    }

    public CategoryViewHolder newViewHolder(View view, FlexibleAdapter baseAdapter) {
        return new CategoryViewHolder(view, baseAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Casts without checking, so this item may only be bound to holders made by
        // createViewHolder below.
        bindCategoryHolder(adapter, (CategoryViewHolder)holder, position, payloads);
    }

    public void bindCategoryHolder(FlexibleAdapter adapter, CategoryViewHolder holder, int position, List payloads) {
        // The row's root view is used directly as the TextView, so home_history_item must have a
        // TextView as its root.
        TextView tv = (TextView)holder.itemView;
        tv.setText(this.category.categoryName);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter baseAdapter) {
        // Routes through newViewHolder, which returns the concrete CategoryViewHolder type for
        // callers that need it.
        return newViewHolder(view, baseAdapter);
    }

    public static class CategoryViewHolder extends FlexibleViewHolder {

        public CategoryViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void onClick(View view) {
            // Assumes the row lives in an Activity of this app, since both the context and the
            // application object are cast without checks.
            Activity activity = (Activity) view.getContext();
            MyApplication application = (MyApplication)activity.getApplicationContext();
            // Fragments are pushed onto the fragment registered under the navigation_fragment id.
            NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            // The item is looked up by the holder's current adapter position rather than captured
            // at bind time, so the tap uses whatever item is now at that row; a null result skips
            // the click.
            final CategoryItem categoryItem = (CategoryItem) adapter.getItem(getAdapterPosition());
            if (categoryItem != null) {
                // Shapes the history record like a category node (id, text and a children_count of
                // 0) and hands it to the fragment as a Serializable argument.
                JSONObject category = new JSONObject();
                category.put("id", categoryItem.category.categoryId);
                category.put("text", categoryItem.category.categoryName);
                category.put("children_count", 0);

                // Type 1 opens market info, 2 opens trade leads and 3 opens sale products; any
                // other type leaves the tap with no effect.
                switch (categoryItem.category.type) {
                    case 1: {
                        String keyword = "";
                        // The fragment's class name doubles as its tag in pushFragment.
                        String tag = MarketInfoListFragment.class.getName();
                        MarketInfoListFragment f = new MarketInfoListFragment();
                        Bundle args = new Bundle();
                        args.putString("keyword", keyword);
                        args.putSerializable("category", category);
                        f.setArguments(args);
                        navigationFragment.pushFragment(f, tag);
                        break;
                    }
                    case 2: {
                        String keyword = "";
                        String tag = TradeleadListFragment.class.getName();
                        TradeleadListFragment f = new TradeleadListFragment();
                        Bundle args = new Bundle();
                        args.putString("keyword", keyword);
                        args.putSerializable("category", category);
                        // Only the trade lead and sale product branches set swichable to false;
                        // the market info branch does not set it.
                        args.putBoolean("swichable", false);
                        f.setArguments(args);
                        navigationFragment.pushFragment(f, tag);
                        break;
                    }
                    case 3: {
                        String keyword = "";
                        String tag = SaleProductListFragment.class.getName();
                        SaleProductListFragment f = new SaleProductListFragment();
                        Bundle args = new Bundle();
                        args.putString("keyword", keyword);
                        args.putSerializable("category", category);
                        args.putBoolean("swichable", false);
                        f.setArguments(args);
                        navigationFragment.pushFragment(f, tag);
                        break;
                    }
                }
            }
        }
    }
}
