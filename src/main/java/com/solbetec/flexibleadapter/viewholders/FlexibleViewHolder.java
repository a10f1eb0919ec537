package com.solbetec.flexibleadapter.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * Holder that knows its adapter. It listens to clicks on its whole row (unless the adapter turns
 * tap-anywhere off): a click goes to the adapter's ItemClickListener, and in a selection mode
 * toggles the row's selection when the listener does not handle it.
 */
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnTouchListener {

    protected FlexibleAdapter adapter;

    private final boolean stickyHeader;
    private boolean draggable = false;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * @param stickyHeader whether the row can be pinned as a sticky section header
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.adapter = adapter;
        this.stickyHeader = stickyHeader;
        if (adapter.isTapAnywhereEnabled()) {
            itemView.setOnClickListener(this);
        }
        initViews();
    }

    /**
     * Hook for subclasses to find and set up their views; called at the end of the constructor,
     * so fields of the subclass are not assigned yet.
     */
    public void initViews() {
    }

    public boolean isStickyHeader() {
        return stickyHeader;
    }

    /** The view that shows the activated (selected) state. */
    public View getContentView() {
        return itemView;
    }

    /** Elevation of the content view while activated; 0 for none. */
    public float getActivationElevation() {
        return 0f;
    }

    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    /** Shows the current selection state of this row. */
    public void refreshActivation() {
        int position = getFlexibleAdapterPosition();
        getContentView().setActivated(position != RecyclerView.NO_POSITION && adapter.isSelected(position));
    }

    /** Lets the row take all columns of a staggered grid. */
    public void setFullSpan(boolean fullSpan) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(fullSpan);
        }
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Turns the row's click listening on or off. */
    public void setClickEnabled(boolean enabled) {
        itemView.setOnClickListener(enabled ? this : null);
        itemView.setClickable(enabled);
    }

    /**
     * Adds the animators the row runs when it appears while the list scrolls (scroll animation
     * on). None by default.
     */
    public void setupAnimators(List<Animator> animators, int position, boolean isForward) {
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        IFlexible item = adapter.getItem(position);
        if (item == null || !item.isEnabled(position)) {
            return;
        }
        FlexibleAdapter.ItemClickListener listener = adapter.getItemClickListener();
        if (listener != null && listener.onItemClick(position)) {
            return;
        }
        if (adapter.getMode() != 0 && adapter.isSelectable(position)) {
            adapter.toggleSelection(position);
            refreshActivation();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
