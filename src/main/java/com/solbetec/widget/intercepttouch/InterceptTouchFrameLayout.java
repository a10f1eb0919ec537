/*
 * Lets an outside listener decide, for each touch event, whether this FrameLayout takes the
 * gesture away from its children. When no listener is set, or it answers false, FrameLayout's own
 * interception decision applies.
 */
package com.solbetec.widget.intercepttouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 *function:允许灵活的控制是否拦截滑动
 */

public class InterceptTouchFrameLayout extends FrameLayout {
    private OnInterceptTouchListener interceptListener = null;

    public InterceptTouchFrameLayout(Context context) {
        super(context);
    }

    public InterceptTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer goes straight back to the ViewGroup dispatcher, so the rest of the gesture
        // goes to this layout's onTouchEvent instead of to the children.
        if (interceptListener != null
        		&& interceptListener.onInterceptTouch(this, ev))
            return true;
        else
            return super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener l){
    	interceptListener = l;
    }
}
