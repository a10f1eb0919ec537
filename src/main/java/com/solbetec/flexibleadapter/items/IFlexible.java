package com.solbetec.flexibleadapter.items;

/**
 * What the adapter asks of every item, apart from creating and binding its holder.
 */
public interface IFlexible {

    /** The item's layout, which is also its view type. */
    int getLayoutId();

    /** Columns the item takes in a grid of spanCount columns. */
    int getSpanSize(int spanCount, int position);

    /** Disabled items ignore clicks. */
    boolean isEnabled(int position);

    boolean isSelectable(int position);

    /** Whether the item keeps a vertical move for itself instead of the list. */
    boolean isDraggable(int position);

    /** Whether the item keeps a horizontal move for itself instead of the list. */
    boolean isSwipeable(int position);
}
