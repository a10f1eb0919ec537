package com.solbetec.widget.intercepttouch;

import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * holder is the layout doing the intercepting. Once true is returned, the children receive
 * ACTION_CANCEL and the rest of the gesture goes to the layout itself.
 */
public interface OnInterceptTouchListener {
    /**
     * This listener will be notified whenever
     * this group-UI component want to intercept touch events.
     * It's will be called when this group-UI component
     * call  {@link ViewGroup#onInterceptTouchEvent(MotionEvent)}.
     * The implementation of this group-UI component will determine whether
     * intercepting the {@link MotionEvent} or not according to
     * return value of this method.
     * <p/>
     * Return false if don't want to intercept the {@link MotionEvent}
     * <p/>
     * Return true to deal with this {@link MotionEvent} by
     * the group ViewHolder not its child View
     *
     */
    boolean onInterceptTouch(ViewGroup holder, MotionEvent event);
}
