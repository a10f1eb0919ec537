/*
 * Sectionable item with the type parameters swapped: header type first, then holder type.
 */
package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class SectionableItem<H extends IFlexible, VH extends RecyclerView.ViewHolder>
        extends AbstractSectionableItem<VH, H> {

    public SectionableItem(H header) {
        super(header);
    }
}
