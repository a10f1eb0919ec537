/*
 * Draws and handles one row of the trade-lead filter lists, reading and writing selection state
 * held on the owning TradeleadListFragment. The fragment's filterType picks the list: 0 for
 * categories, 1 for areas, 2 for price ranges. In the area, price and first-level category lists,
 * row 0 is a fixed catch-all entry and row k shows element k-1. The second-level category list has
 * no such row. Binding marks the selected row, and a click updates the fragment's selection. It
 * then either fills the child category list, or calls toggleFilter(-1) and loadTradeleads(true).
 */
package com.ixmenia.tradelead;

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

public class TradeleadListFilterItem extends FlexibleItem {
    /**
     * Held weakly, so rows kept by the adapter do not keep the fragment reachable.
     */
    private WeakReference<TradeleadListFragment> parentRef;

    public TradeleadListFilterItem(TradeleadListFragment parent) {
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_filter_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * What a row shows depends on both filterType and which adapter is asking, because the
     * category filter uses two adapters.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
        Context context = holder.itemView.getContext();

        if (parentRef.get().filterType == 0) {
            if (adapter == parentRef.get().filterAdapter) {
                JSONArray jsonArray = parentRef.get().rootCategory.getJSONArray("children");
                // category starts as the root, so row 0 compares the root itself against
                // currentCategory.
                JSONObject category = parentRef.get().rootCategory;
                // Example: with three root children, rows 1 to 3 show children 0 to 2. A row
                // outside that range keeps the root as category and leaves the title unchanged.
                if (position == 0) {
                    holder.tvTitle.setText(parentRef.get().rootCategory.getString("text"));
                } else if (position >= 1 && position < jsonArray.size() + 1) {
                    category = jsonArray.getJSONObject(position - 1);
                    holder.tvTitle.setText(category.getString("text"));
                }

                // This is a reference comparison: the row is marked only when currentCategory is
                // this exact JSONObject instance. The click handler assigns objects taken from the
                // same children array.
                if (parentRef.get().currentCategory == category) {
                    holder.flagView.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            } else {
                // In the second-level list, rows map one to one onto currentCategory's children,
                // with no leading catch-all row.
                JSONArray jsonArray = parentRef.get().currentCategory.getJSONArray("children");
                if (position >= 0 && position < jsonArray.size()) {
                    JSONObject category = jsonArray.getJSONObject(position);
                    holder.tvTitle.setText(category.getString("text"));

                    // Here the marker follows category, the final choice, and not currentCategory,
                    // which names the expanded parent.
                    holder.flagView.setVisibility(parentRef.get().category == category ? View.VISIBLE : View.INVISIBLE);
                }

                // Every second-level row gets the light background whether or not it is selected,
                // so only the marker sets the chosen row apart.
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            }
        } else if (parentRef.get().filterType == 1) {
            // Row 0 is the fixed nationwide entry, and areas.get(k) sits at row k+1.
            if (position == 0) {
                holder.tvTitle.setText("全国");
            } else if (position >= 1 && position < parentRef.get().areas.size() + 1) {
                Area area = parentRef.get().areas.get(position - 1);
                holder.tvTitle.setText(area.name);
            }

            // areaIndex holds the row position, not the list index: 0 means the nationwide row and
            // 3 means areas.get(2).
            if (parentRef.get().areaIndex == position) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            } else {
                holder.flagView.setVisibility(View.INVISIBLE);
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        } else if (parentRef.get().filterType == 2) {
            // Price rows follow the same scheme. Row 0 is the no-limit entry, and priceIndex is
            // the row position.
            if (position == 0) {
                holder.tvTitle.setText("不限");
            } else if (position >= 1 && position < parentRef.get().priceRanges.size() + 1) {
                NamedId price = parentRef.get().priceRanges.get(position - 1);
                holder.tvTitle.setText(price.name);
            }

            if (parentRef.get().priceIndex == position) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.main_background_light));
            } else {
                holder.flagView.setVisibility(View.INVISIBLE);
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }


    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    /**
     * Holds the title and marker views, bound at construction, and handles clicks on the row in
     * onClick.
     */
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
            // The position is read at click time, so it matches the adapter's current contents.
            int position = getAdapterPosition();
            TradeleadListFilterItem item = (TradeleadListFilterItem) adapter.getItem(position);
            // Clicks are ignored if the row is no longer in the adapter, if the fragment is gone,
            // or while the fragment reports animating.
            if (item != null && item.parentRef.get() != null && !item.parentRef.get().animating) {
                if (item.parentRef.get().filterType == 0) {
                    if (adapter == item.parentRef.get().filterAdapter) {
                        // Row 0 of the first-level list picks the root as both the expanded and
                        // the final category, so no child list is loaded.
                        if (position == 0) {
                            item.parentRef.get().currentCategory = item.parentRef.get().rootCategory;
                            item.parentRef.get().category = item.parentRef.get().rootCategory;

                            item.parentRef.get().toggleFilter(-1);
                            item.parentRef.get().loadTradeleads(true);
                            return;
                        }
                        JSONArray jsonArray = item.parentRef.get().rootCategory.getJSONArray("children");
                        JSONObject category = jsonArray.getJSONObject(position - 1);
                        // A category with children only expands. It leaves category and the result
                        // list alone, and the final choice is made in the second-level list.
                        if (category.getIntValue("children_count") > 0) {
                            // 当前在一级类目
                            // Refresh the row that was selected before
                            int previousIndex = -1;
                            // previousIndex finds the row marked before, so that row can be
                            // redrawn unmarked. It is 0 for the root; otherwise it is the child
                            // with the matching id, shifted by one for the catch-all row. Example:
                            // a match at index 2 refreshes row 3.
                            if (item.parentRef.get().currentCategory != null) {
                                if (item.parentRef.get().currentCategory == item.parentRef.get().rootCategory) {
                                    previousIndex = 0;
                                } else {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        if (jsonArray.getJSONObject(i).getIntValue("id") == item.parentRef.get().currentCategory.getIntValue("id")) {
                                            previousIndex = i + 1;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (previousIndex >= 0) {
                                // The rebinds run later, so both the old row and the clicked row
                                // see the currentCategory assigned below.
                                adapter.notifyItemChanged(previousIndex);
                            }

                            item.parentRef.get().currentCategory = category;

                            adapter.notifyItemChanged(position);

                            // setChildPanelOffset(0) runs before loadChildFilterItems fills the
                            // second-level list from the new currentCategory.
                            item.parentRef.get().setChildPanelOffset(0);

                            item.parentRef.get().loadChildFilterItems();
                        } else {
                            // A category with no children is final: it becomes both
                            // currentCategory and category before the results are reloaded.
                            item.parentRef.get().currentCategory = category;
                            item.parentRef.get().category = category;
                            item.parentRef.get().toggleFilter(-1);

                            item.parentRef.get().loadTradeleads(true);
                        }
                    } else if (adapter == item.parentRef.get().childFilterAdapter) {
                        // 当前在二级类目
                        JSONArray jsonArray = item.parentRef.get().currentCategory.getJSONArray("children");
                        // Second-level positions index currentCategory's children directly, the
                        // same way bind reads them.
                        JSONObject category = jsonArray.getJSONObject(position);
                        item.parentRef.get().category = category;

                        adapter.notifyItemChanged(position);

                        item.parentRef.get().toggleFilter(-1);
                        item.parentRef.get().loadTradeleads(true);
                    }
                } else if (item.parentRef.get().filterType == 1) {
                    // The clicked position is stored as is, which matches the row-position
                    // convention used in bind.
                    item.parentRef.get().areaIndex = position;
                    item.parentRef.get().toggleFilter(-1);
                    item.parentRef.get().loadTradeleads(true);
                } else if (item.parentRef.get().filterType == 2) {
                    // Same convention as areas: priceIndex 0 is the no-limit row.
                    item.parentRef.get().priceIndex = position;
                    item.parentRef.get().toggleFilter(-1);
                    item.parentRef.get().loadTradeleads(true);
                }
            }
        }
    }
}
