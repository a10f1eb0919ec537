package com.solbetec.flexibleadapter.touch;

/**
 * Tells whether the row at a position keeps a move in a direction for itself, rather than
 * letting the list scroll.
 */
public interface ItemTouchHandler {
    boolean canMoveHorizontally(int position);

    boolean canMoveVertically(int position);
}
