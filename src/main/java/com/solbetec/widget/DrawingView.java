package com.solbetec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain view whose drawing and touches are handed to a listener, so a screen or a view holder
 * can paint small shapes (arrows, bubbles, charts) without a view class of its own.
 */
public class DrawingView extends View {

    private DrawingViewListener listener;

    public DrawingView(Context context) {
        super(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view is redrawn so the new listener paints it at once.
     */
    public void setDrawingViewListener(DrawingViewListener listener) {
        this.listener = listener;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.onDraw(this, canvas);
        }
    }

    /**
     * A touch the listener does not consume goes on to the view's own handling, which for a view
     * that is not clickable leaves it to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && listener.onTouchEvent(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface DrawingViewListener {

        void onDraw(DrawingView view, Canvas canvas);

        /**
         * @return true when the touch is consumed
         */
        boolean onTouchEvent(DrawingView view, MotionEvent event);
    }
}
