/*
 * Answers span count and first or last visible positions for whatever layout manager the
 * RecyclerView holds at the moment of the call. Grid and staggered grid report their own span
 * count, and any other manager reports 1. A staggered grid reports one position per column, which
 * is reduced here to the lowest or the highest; other managers are read as a LinearLayoutManager.
 */
package com.solbetec.flexibleadapter.layoutmanager;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * ScrollableLayoutManager over the plain layout manager of a RecyclerView (linear, grid or
 * staggered grid).
 */
public class FlexibleLayoutManager implements ScrollableLayoutManager {

    /**
     * The RecyclerView is kept rather than its manager, so a manager set on it later is still the
     * one asked.
     */
    private final RecyclerView recyclerView;

    public FlexibleLayoutManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    @Override
    public int getSpanCount() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return 1;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null makes the manager allocate an array with one entry per column; a column
            // with no visible cell holds NO_POSITION, which min skips.
            return min(((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null));
        }
        // GridLayoutManager extends LinearLayoutManager, so this cast covers both linear lists and
        // grids.
        return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
    }

    @Override
    public int findLastVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return max(((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null));
        }
        return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return min(((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null));
        }
        return ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return max(((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null));
        }
        return ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
    }

    /**
     * Smallest valid position, or NO_POSITION (-1) when every entry is NO_POSITION; for example
     * {-1, 7, 4} gives 4.
     */
    private static int min(int[] positions) {
        int result = RecyclerView.NO_POSITION;
        for (int position : positions) {
            // NO_POSITION entries are skipped, since -1 would otherwise win every comparison.
            if (position != RecyclerView.NO_POSITION && (result == RecyclerView.NO_POSITION || position < result)) {
                result = position;
            }
        }
        return result;
    }

    /**
     * Largest entry; starting from NO_POSITION (-1) works because valid positions are never
     * negative, so {-1, 7, 4} gives 7 and all -1 gives -1.
     */
    private static int max(int[] positions) {
        int result = RecyclerView.NO_POSITION;
        for (int position : positions) {
            result = Math.max(result, position);
        }
        return result;
    }
}
