/*
 * A row of the home list that holds its own nested RecyclerView grid of ten ModuleCollectionItem
 * cells in five columns. Each PagerViewHolder builds its inner adapter, divider and
 * GridLayoutManager once, when it is created. Binding only pushes this item's moduleId into every
 * inner cell through setMode and redraws the grid, so a recycled holder keeps its cells and just
 * switches mode.
 */
package com.ixmenia.home;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ModulePagerItem extends FlexibleItem {

    /**
     * Value handed to each inner cell's setMode on every bind.
     */
    private int moduleId;

    public ModulePagerItem(int moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_module_pager_item;
    }

    public PagerViewHolder newViewHolder(View view, FlexibleAdapter baseAdapter) {
        return new PagerViewHolder(view, baseAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPagerHolder(adapter, (PagerViewHolder)holder, position, payloads);
    }

    public void bindPagerHolder(FlexibleAdapter adapter, PagerViewHolder holder, int position, List payloads) {
        // Loops over the inner adapter's current count; the cast relies on every inner item being
        // a ModuleCollectionItem, which createItems ensures.
        for (int i = 0; i < holder.innerAdapter.getItemCount(); i++) {
            ModuleCollectionItem interest = (ModuleCollectionItem)holder.innerAdapter.getItem(i);
            interest.setMode(moduleId);
        }

        // Uses a full refresh because every cell's mode may have changed.
        holder.innerAdapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter baseAdapter) {
        return newViewHolder(view, baseAdapter);
    }

    public static class PagerViewHolder extends FlexibleViewHolder {

        public RecyclerView recyclerView;
        public FlexibleAdapter<FlexibleItem> innerAdapter;

        public PagerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The root of home_module_pager_item must itself be a RecyclerView, since itemView is
            // cast to one.
            recyclerView = (RecyclerView)itemView;
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            innerAdapter = new FlexibleAdapter<FlexibleItem>(createItems());
            recyclerView.setAdapter(innerAdapter);
            DividerBuilder builder = new DividerBuilder(itemView.getContext())
                    .addItemViewType(R.layout.home_module_collection_item, 0, DisplayUtils.dpToPx(itemView.getContext(), 8), 0, 0)
                    .withEdge(false);
            recyclerView.addItemDecoration(builder);
            // Five columns, so the ten cells fill two rows when each spans one column.
            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 5);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Each cell chooses its own span from the column count and its position.
                    return innerAdapter.getItem(position).getSpanSize(5, position);
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        }

        /**
         * Makes ten fresh cells for each holder, so cells are never shared between holders.
         */
        private List<FlexibleItem> createItems() {
            List items = new ArrayList<FlexibleItem>(10);
            for (int i = 0; i < 10; i++)
                items.add(new ModuleCollectionItem());
            return items;
        }
    }
}
