package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A header that owns its sub items. The adapter shows the sub items right after the header while
 * it is expanded (FlexibleAdapter.expand / collapse).
 */
public abstract class AbstractExpandableHeaderItem<VH extends RecyclerView.ViewHolder, S extends IFlexible>
        extends AbstractHeaderItem<VH> {

    private boolean expanded = false;
    private final List<S> subItems = new ArrayList<S>();

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<S> getSubItems() {
        return subItems;
    }

    public void addSubItem(S subItem) {
        subItems.add(subItem);
    }

    public int getSubItemsCount() {
        return subItems.size();
    }

    /** Index of the sub item among this header's sub items, or -1. */
    public int getSubItemPosition(S subItem) {
        return subItems.indexOf(subItem);
    }
}
