/*
 * Header row of a category-selection list that lists the fragment's categories side by side. Each
 * view holder builds one nested RecyclerView with its own empty adapter and a horizontal layout.
 * Every bind rebuilds the adapter's contents from the fragment's categories JSON list, making one
 * SelectCategoryHeaderSubItem per entry. The fragment is read through a weak reference at bind
 * time.
 */
package com.ixmenia.system;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectCategoryHeaderItem extends com.solbetec.flexibleadapter.items.AbstractHeaderItem {

    /**
     * Weak, so this header does not keep the fragment alive. buildSubItems reads it without
     * checking, so a bind assumes the fragment still exists.
     */
    private WeakReference<SelectCategoryFragment> fragmentRef;

    public SelectCategoryHeaderItem(SelectCategoryFragment fragment) {

        super();
        fragmentRef = new WeakReference<SelectCategoryFragment>(fragment);

    }

    /**
     * Returns null when the fragment has no categories or an empty list. Otherwise the list is
     * sized to the category count, and every sub-item shares this weak reference.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildSubItems() {

        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = null;

        if (fragmentRef.get().categories != null && fragmentRef.get().categories.size() > 0) {

            items = new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>(fragmentRef.get().categories.size());

            for (JSONObject category : fragmentRef.get().categories) {

                items.add(new SelectCategoryHeaderSubItem(fragmentRef, category));

            }

        }

        return items;

    }

    @Override
    public int getLayoutId() {

        return R.layout.sys_item_select_category_header;

    }

    public HeaderViewHolder newViewHolder(View view, FlexibleAdapter adapter) {

        return new HeaderViewHolder(view, adapter);

    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {

        bindHeaderViewHolder(adapter, (HeaderViewHolder) holder, position, payloads);

    }

    /**
     * Finds the nested list in the holder's content view and replaces its adapter's data with a
     * newly built list, which may be null.
     */
    public void bindHeaderViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {

        RecyclerView subRecyclerView = (RecyclerView) holder.getContentView().findViewById(R.id.recycler_view);

        if (subRecyclerView != null) {

            FlexibleAdapter subAdapter = (FlexibleAdapter) subRecyclerView.getAdapter();
            subAdapter.updateDataSet(buildSubItems());

        }

    }

    /**
     * Built once per header view: a new FlexibleAdapter with no items is attached to the nested
     * list and laid out horizontally.
     */
    public static class HeaderViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder {

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {

            super(view, adapter, true);

            RecyclerView subRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);

            FlexibleAdapter subAdapter = new FlexibleAdapter(null);
            subRecyclerView.setAdapter(subAdapter);
            subAdapter.setStickyHeaders(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
            subRecyclerView.setLayoutManager(layoutManager);

        }

    }

    /**
     * Goes through newViewHolder, so bindViewHolder's cast to HeaderViewHolder matches.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {

        return newViewHolder(view, adapter);

    }

}
