package com.solbetec.flexibleadapter.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;

/**
 * Smooth scroll that brings the target row to the start of the list.
 */
public class PositionSmoothScroller extends LinearSmoothScroller {

    public PositionSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }
}
