/*
 * Sectionable item that only passes its parent header up to AbstractSectionableItem, which keeps
 * it for getHeader.
 */
package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item under a parent header.
 */
public abstract class AbstractSubItem<VH extends RecyclerView.ViewHolder, H extends IFlexible>
        extends AbstractSectionableItem<VH, H> {

    public AbstractSubItem(H header) {
        super(header);
    }
}
