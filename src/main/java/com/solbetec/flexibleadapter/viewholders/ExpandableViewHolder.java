package com.solbetec.flexibleadapter.viewholders;

import android.view.View;

import com.solbetec.flexibleadapter.FlexibleAdapter;

/**
 * Holder of an expandable header: a click on the row expands or collapses its sub items.
 */
public abstract class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /** Whether a click on the row toggles the expansion. */
    protected boolean isViewExpandableOnClick() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (isViewExpandableOnClick() && adapter.getItem(position) != null) {
            adapter.toggleExpansion(position);
        }
        super.onClick(view);
    }
}
