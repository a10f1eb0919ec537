package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A section header row. A header may itself belong to another header's section.
 */
public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends FlexibleItem<VH>
        implements FlexibleHeader {

    protected IFlexible header;

    public AbstractHeaderItem() {
    }

    public AbstractHeaderItem(IFlexible header) {
        this.header = header;
    }

    public IFlexible getHeader() {
        return header;
    }
}
