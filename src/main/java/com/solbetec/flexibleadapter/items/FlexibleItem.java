package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Base of every row: it knows its layout, creates its holder from the inflated layout and binds
 * it.
 */
public abstract class FlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible {

    private boolean enabled = true;
    private boolean selectable = false;
    private boolean hidden = false;

    @Override
    public abstract int getLayoutId();

    /**
     * @param view the layout of getLayoutId(), inflated into the RecyclerView
     */
    public abstract VH createViewHolder(View view, FlexibleAdapter adapter);

    /**
     * @param payloads never null; empty for a full bind
     */
    public void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads) {
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSelectable(int position) {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** A hidden header is not put into the list by the adapter's header display. */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isDraggable(int position) {
        return false;
    }

    @Override
    public boolean isSwipeable(int position) {
        return false;
    }

    /**
     * Whether the row at this position is the first of its group (first row of a grid, of a
     * section...), where the divider rules treat it as the top edge.
     */
    public boolean isFirstItem(int position) {
        return false;
    }

    /** Whether the row at this position is the last of its group (bottom edge for dividers). */
    public boolean isLastItem(int position) {
        return false;
    }
}
