package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item that belongs to the section of a header. With header display on, the adapter puts the
 * header in front of the section's first item.
 */
public abstract class AbstractSectionableItem<VH extends RecyclerView.ViewHolder, H extends IFlexible>
        extends FlexibleItem<VH> {

    protected H header;

    public AbstractSectionableItem(H header) {
        this.header = header;
    }

    public H getHeader() {
        return header;
    }
}
