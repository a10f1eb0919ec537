package com.solbetec.flexibleadapter.layoutmanager;

/**
 * What the adapter can ask of a layout manager, whichever kind it is.
 */
public interface ScrollableLayoutManager {
    int getSpanCount();

    int findFirstVisibleItemPosition();

    int findLastVisibleItemPosition();

    int findFirstCompletelyVisibleItemPosition();

    int findLastCompletelyVisibleItemPosition();
}
