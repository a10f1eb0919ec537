/*
 * Header row of an area-selection list that shows the fragment's currently selected areas as a
 * horizontal strip. Each header view holder creates one nested RecyclerView adapter. Every bind
 * replaces that adapter's items with one SelectAreaHeaderSubItem per area in the fragment's
 * selectedAreas, so the strip shows the selection as it stands at bind time.
 */
package com.ixmenia.system;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectAreaHeaderItem extends com.solbetec.flexibleadapter.items.AbstractHeaderItem {

    /**
     * Weak, so the header does not keep the fragment alive. buildSubItems dereferences it
     * directly, so a bind assumes the fragment still exists.
     */
    private WeakReference<SelectAreaFragment> fragmentRef;

    public SelectAreaHeaderItem(SelectAreaFragment fragment) {

        super();
        fragmentRef = new WeakReference<SelectAreaFragment>(fragment);

    }

    /**
     * Returns null, not an empty list, when nothing is selected. Each sub-item receives the same
     * weak reference.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildSubItems() {

        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = null;

        if (fragmentRef.get().selectedAreas != null && fragmentRef.get().selectedAreas.size() > 0) {

            items = new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>(fragmentRef.get().selectedAreas.size());

            for (Area area : fragmentRef.get().selectedAreas) {

                items.add(new SelectAreaHeaderSubItem(fragmentRef, area));

            }

        }

        return items;

    }

    @Override
    public int getLayoutId() {

        return R.layout.sys_item_select_area_header;

    }

    public HeaderViewHolder newViewHolder(View view, FlexibleAdapter adapter) {

        return new HeaderViewHolder(view, adapter);

    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {

        bindHeaderViewHolder(adapter, (HeaderViewHolder) holder, position, payloads);

    }

    /**
     * Looks up the nested list inside this holder's view and hands the freshly built items (or
     * null) to the adapter the holder attached.
     */
    public void bindHeaderViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {

        RecyclerView subRecyclerView = (RecyclerView) holder.getContentView().findViewById(R.id.recycler_view);

        if (subRecyclerView != null) {

            FlexibleAdapter subAdapter = (FlexibleAdapter) subRecyclerView.getAdapter();
            subAdapter.updateDataSet(buildSubItems());

        }

    }

    /**
     * Runs once per header view. It attaches a new FlexibleAdapter with no items and a horizontal
     * LinearLayoutManager, so the sub-items scroll sideways.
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
     * Goes through newViewHolder, so the holder is the HeaderViewHolder type that bindViewHolder
     * casts to.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {

        return newViewHolder(view, adapter);

    }

}
