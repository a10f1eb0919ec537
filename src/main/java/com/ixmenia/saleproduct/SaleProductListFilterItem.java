/*
 * Renders one row of the product list's filter panels and handles taps on it, with all filter
 * state held on the owning SaleProductListFragment. The owner's selectedFilter picks the mode: 0
 * is categories, shown as a parent list and a child list, 1 is areas, and 2 is price ranges.
 * bindItem reads the owner's lists and current choice to set each row's title and highlight. The
 * holder's onClick writes the new choice back, then either refreshes rows and fills the child list
 * or closes the panel with toggleFilter(-1) and reloads with loadProducts(true).
 */
package com.ixmenia.saleproduct;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.NamedId;

import java.lang.ref.WeakReference;
import java.util.List;

public class SaleProductListFilterItem extends FlexibleItem {
    private WeakReference<SaleProductListFragment> ownerRef;

    public SaleProductListFilterItem (SaleProductListFragment owner) {
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_filter_item;
    }

    public SaleProductListFilterItem.ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindItem(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    /**
     * The row's position decides which entry is shown. The owner is read through ownerRef.get() on
     * every access without a null check, so the fragment must still be reachable whenever rows
     * bind.
     */
    public void bindItem(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();

        if (ownerRef.get().selectedFilter == 0) {
            // In the parent list, row 0 is the root category itself and row n is the root's child
            // n-1. With three children, positions 0 to 3 are valid and position 2 shows
            // children[1].
            if (adapter == ownerRef.get().filterAdapter) {
                JSONArray children = ownerRef.get().rootCategory.getJSONArray("children");
                JSONObject category = ownerRef.get().rootCategory;
                if (position == 0) {
                    holder.tvTitle.setText(ownerRef.get().rootCategory.getString("text"));
                } else if (position >= 1 && position < (children.size() + 1)) {
                    category = children.getJSONObject(position - 1);
                    holder.tvTitle.setText(category.getString("text"));
                }

                // Selection is matched by object identity, so the highlight shows only when
                // selectedParentCategory is the very JSONObject taken from rootCategory's tree.
                if (ownerRef.get().selectedParentCategory == category) {
                    holder.flagView.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            } else {
                // Any other adapter is the child list. Its rows map directly to
                // selectedParentCategory's children with no leading row, every row keeps the light
                // background, and only the flag marks selectedCategory.
                JSONArray children = ownerRef.get().selectedParentCategory.getJSONArray("children");
                if (position >= 0 && position < children.size()) {
                    JSONObject category = children.getJSONObject(position);
                    holder.tvTitle.setText(category.getString("text"));

                    holder.flagView.setVisibility(ownerRef.get().selectedCategory == category ? View.VISIBLE : View.INVISIBLE);
                }
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            }

        } else if (ownerRef.get().selectedFilter == 1) {
            // Row 0 is a fixed whole-country entry and row n shows areas[n-1]. selectedAreaIndex
            // therefore holds a row position rather than an index into areas.
            if (position == 0) {
                holder.tvTitle.setText("全国");
            } else if (position >= 1 && position < (ownerRef.get().areas.size() + 1)) {
                Area area = ownerRef.get().areas.get(position - 1);
                holder.tvTitle.setText(area.name);
            }

            if (ownerRef.get().selectedAreaIndex == position) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            } else {
                holder.flagView.setVisibility(View.INVISIBLE);
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        } else if (ownerRef.get().selectedFilter == 2) {
            // Same layout as the areas: row 0 is the fixed no-limit entry and priceIndex stores
            // the row position, so a priceIndex of 3 refers to priceRanges[2].
            if (position == 0) {
                holder.tvTitle.setText("不限");
            } else if (position >= 1 && position < (ownerRef.get().priceRanges.size() + 1)) {
                NamedId range = ownerRef.get().priceRanges.get(position - 1);
                holder.tvTitle.setText(range.name);
            }

            if (ownerRef.get().priceIndex == position) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            } else {
                holder.flagView.setVisibility(View.INVISIBLE);
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.flag_view)
        public View flagView;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            // The item is fetched from the adapter at the current position. The tap is ignored if
            // the item is missing, its owner is gone, or the owner is mid-animation.
            int position = getAdapterPosition();
            SaleProductListFilterItem item = (SaleProductListFilterItem) adapter.getItem(position);

            if (item == null || item.ownerRef.get() == null || item.ownerRef.get().animating) return;

            if (item.ownerRef.get().selectedFilter == 0) {
                if (adapter == item.ownerRef.get().filterAdapter) {
                    // Row 0 makes the root both the parent and the selected category, then closes
                    // the panel and reloads the products.
                    if (position == 0) {
                        item.ownerRef.get().selectedParentCategory = item.ownerRef.get().rootCategory;
                        item.ownerRef.get().selectedCategory = item.ownerRef.get().rootCategory;
                        item.ownerRef.get().toggleFilter(-1);
                        item.ownerRef.get().loadProducts(true);
                    } else {
                        JSONArray children = item.ownerRef.get().rootCategory.getJSONArray("children");
                        JSONObject category = children.getJSONObject(position - 1);
                        // A category with children keeps the panel open. The previously
                        // highlighted parent row is located, either 0 for the root or i + 1 for a
                        // matching id among the root's children, and it is notified together with
                        // the tapped row so the flag moves; if children[2] was selected before,
                        // row 3 is refreshed. updateFilterPanel(0) and populateChildFilter then
                        // show the new parent's children.
                        if (category.getIntValue("children_count") > 0) {
                            int unselectedParentCategoryPosition = -1;
                            if (item.ownerRef.get().selectedParentCategory != null) {
                                if (item.ownerRef.get().selectedParentCategory == item.ownerRef.get().rootCategory) {
                                    unselectedParentCategoryPosition = 0;
                                } else {
                                    for (int i = 0; i < children.size(); i++) {
                                        if (children.getJSONObject(i).getIntValue("id") == item.ownerRef.get().selectedParentCategory.getIntValue("id")) {
                                            unselectedParentCategoryPosition = i + 1;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The value stays -1 when nothing was selected or the old parent's id
                            // is not among the root's children, and then no old row is refreshed.
                            if (unselectedParentCategoryPosition >= 0) {
                                adapter.notifyItemChanged(unselectedParentCategoryPosition);
                            }

                            item.ownerRef.get().selectedParentCategory = category;
                            adapter.notifyItemChanged(position);

                            item.ownerRef.get().updateFilterPanel(0);
                            item.ownerRef.get().populateChildFilter();
                        } else {
                            item.ownerRef.get().selectedParentCategory = category;

                            item.ownerRef.get().selectedCategory = category;
                            item.ownerRef.get().toggleFilter(-1);
                            item.ownerRef.get().loadProducts(true);
                        }
                    }
                } else if (adapter == item.ownerRef.get().childFilterAdapter) {
                    // Child rows have no leading fixed row, so position indexes the parent's
                    // children directly.
                    JSONObject category = item.ownerRef.get().selectedParentCategory.getJSONArray("children").getJSONObject(position);
                    item.ownerRef.get().selectedCategory = category;
                    adapter.notifyItemChanged(position);
                    item.ownerRef.get().toggleFilter(-1);
                    item.ownerRef.get().loadProducts(true);
                }
            } else if (item.ownerRef.get().selectedFilter == 1) {
                // For areas and prices, the raw row position is stored, which matches the
                // comparisons in bindItem where row 0 is the fixed first entry. The panel then
                // closes and the products reload.
                item.ownerRef.get().selectedAreaIndex = position;
                item.ownerRef.get().toggleFilter(-1);
                item.ownerRef.get().loadProducts(true);
            } else if (item.ownerRef.get().selectedFilter == 2) {
                item.ownerRef.get().priceIndex = position;
                item.ownerRef.get().toggleFilter(-1);
                item.ownerRef.get().loadProducts(true);
            }
        }
    }
}
