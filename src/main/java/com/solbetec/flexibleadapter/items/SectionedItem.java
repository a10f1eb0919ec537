/*
 * Same as AbstractSectionableItem with unchanged parameter order; the constructor only forwards
 * the header.
 */
package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class SectionedItem<VH extends RecyclerView.ViewHolder, H extends IFlexible>
        extends AbstractSectionableItem<VH, H> {

    public SectionedItem(H header) {
        super(header);
    }
}
