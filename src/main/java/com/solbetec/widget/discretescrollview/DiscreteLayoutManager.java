package com.solbetec.widget.discretescrollview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.solbetec.widget.discretescrollview.transform.ItemTransformer;

/**
 * Lays the items of a DiscreteScrollView out in one row (or column), each centred on the view
 * when it is the current item, and moves one item at a time.
 *
 * All items are taken to have the size of the current item along the scroll axis. While the
 * content is dragged the current item stays the same and "scrolled" holds how far the content has
 * moved from it (positive towards the next item). When the drag ends (fling, snap, or a
 * programmatic smooth scroll) the target item becomes the current item at once, the listener hears
 * onItemScrollStart, and a smooth scroll brings the target to the centre; onItemSettled follows
 * when it has arrived.
 */
public class DiscreteLayoutManager extends RecyclerView.LayoutManager {

    private static final int DEFAULT_TRANSITION_TIME = 300;

    private final LayoutManagerListener listener;
    private Orientation orientation;

    private int currentPosition = 0;
    /**
     * Distance in pixels the content has moved past the current item, positive towards the next.
     */
    private int scrolled = 0;
    /**
     * Size of one item along the scroll axis, margins and decorations included. 0 until measured.
     */
    private int childSize = 0;

    private ItemTransformer itemTransformer;
    private int transitionTimeMillis = DEFAULT_TRANSITION_TIME;
    private int offscreenItems = 0;
    private boolean scrollable = true;

    /**
     * Set when the adapter changes, so the listener hears onItemLaidOut after the next layout.
     */
    private boolean laidOutPending = true;
    /**
     * Set by any scroll, cleared when onItemSettled is reported.
     */
    private boolean settlePending = false;

    private RecyclerView recyclerView;
    /**
     * True while moveTo stops the running scroll.
     */
    private boolean stopping = false;
    private final Interpolator interpolator = new DecelerateInterpolator();

    public DiscreteLayoutManager(Context context, LayoutManagerListener listener, Orientation orientation) {
        this.listener = listener;
        this.orientation = orientation;
    }

    private boolean isHorizontal() {
        return orientation == Orientation.HORIZONTAL;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    /**
     * A new adapter starts on its first item, or in the middle of an InfiniteScrollAdapter's range.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        scrolled = 0;
        currentPosition = newAdapter instanceof InfiniteScrollAdapter
                ? ((InfiniteScrollAdapter) newAdapter).getStartPosition() : 0;
        laidOutPending = true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            currentPosition = 0;
            scrolled = 0;
            laidOutPending = true;
            return;
        }
        if (currentPosition >= itemCount) {
            currentPosition = itemCount - 1;
            scrolled = 0;
        }

        detachAndScrapAttachedViews(recycler);
        View view = recycler.getViewForPosition(currentPosition);
        addView(view);
        measureChildWithMargins(view, 0, 0);
        childSize = measuredSize(view);
        detachAndScrapView(view, recycler);

        fill(recycler, itemCount);

        if (laidOutPending && getChildCount() > 0) {
            laidOutPending = false;
            listener.onItemLaidOut();
        }
    }

    private int measuredSize(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return isHorizontal()
                ? getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
                : getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    private int axisStart() {
        return isHorizontal() ? getPaddingLeft() : getPaddingTop();
    }

    private int axisLength() {
        return isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Places every item that is on screen, the neighbours of the current item and offscreenItems
     * more on each side. Views already attached are reused, the rest are recycled.
     */
    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        SparseArray<View> attached = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            attached.put(getPosition(child), child);
        }
        for (int i = 0; i < attached.size(); i++) {
            detachView(attached.valueAt(i));
        }

        if (childSize > 0) {
            int length = axisLength();
            int center = axisStart() + length / 2;
            // Items whose centre lies within reach of the view's edges are visible.
            int reach = (length / 2 + Math.abs(scrolled) + childSize / 2) / childSize;
            int extra = Math.max(1, reach) + offscreenItems;
            int first = (int) Math.max(0, (long) currentPosition - extra);
            int last = (int) Math.min(itemCount - 1, (long) currentPosition + extra);
            for (int position = first; position <= last; position++) {
                View view = attached.get(position);
                if (view != null) {
                    attachView(view);
                    attached.remove(position);
                    if (view.isLayoutRequested()) {
                        measureChildWithMargins(view, 0, 0);
                    }
                } else {
                    view = recycler.getViewForPosition(position);
                    addView(view);
                    measureChildWithMargins(view, 0, 0);
                }
                int itemCenter = center + (position - currentPosition) * childSize - scrolled;
                layoutItem(view, itemCenter);
            }
        }

        for (int i = 0; i < attached.size(); i++) {
            View view = attached.valueAt(i);
            removeDetachedView(view);
            recycler.recycleView(view);
        }
        applyTransformer();
    }

    private void layoutItem(View view, int itemCenter) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int width = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        int height = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        int left, top;
        if (isHorizontal()) {
            left = itemCenter - width / 2;
            top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        } else {
            left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            top = itemCenter - height / 2;
        }
        layoutDecoratedWithMargins(view, left, top, left + width, top + height);
    }

    /**
     * Gives each child its distance from the centre in items: 0 centred, -1 one item before, 1
     * one item after.
     */
    private void applyTransformer() {
        if (itemTransformer == null || childSize == 0) {
            return;
        }
        float center = axisStart() + axisLength() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = isHorizontal()
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            itemTransformer.transformChild(child, (childCenter - center) / childSize);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollable && orientation == Orientation.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollable && orientation == Orientation.VERTICAL;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    /**
     * Moves the content by delta, but not past the first or the last item.
     */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (getChildCount() == 0 || childSize == 0 || delta == 0) {
            return 0;
        }
        long offset = (long) currentPosition * childSize + scrolled;
        long max = (long) (itemCount - 1) * childSize;
        long target = Math.max(0, Math.min(max, offset + delta));
        int consumed = (int) (target - offset);
        if (consumed == 0) {
            return 0;
        }
        scrolled += consumed;
        settlePending = true;
        fill(recycler, itemCount);
        listener.onScrollProgress(-(float) scrolled / childSize);
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && !stopping) {
            snapToNearestItem();
        }
    }

    /**
     * A fling moves to the next item in its direction, counted from where the drag left the
     * content: after dragging 30 % towards the next item, a fling back returns to the current one.
     */
    public void onFling(int velocityX, int velocityY) {
        if (childSize == 0 || getItemCount() == 0) {
            return;
        }
        int velocity = isHorizontal() ? velocityX : velocityY;
        ScrollDirection direction = ScrollDirection.fromOffset(velocity);
        long offset = (long) currentPosition * childSize + scrolled;
        long target = direction == ScrollDirection.END
                ? offset / childSize + 1
                : (offset + childSize - 1) / childSize - 1;
        moveTo((int) Math.max(0, Math.min(getItemCount() - 1, target)));
    }

    /**
     * Brings the item nearest the centre to the centre, e.g. when a drag ends without a fling;
     * reports onItemSettled when nothing is left to scroll. Does nothing while a smooth scroll
     * (after a fling) is already on its way to an item.
     */
    public void snapToNearestItem() {
        if (childSize == 0 || getItemCount() == 0 || isSmoothScrolling()) {
            return;
        }
        long offset = (long) currentPosition * childSize + scrolled;
        long nearest = (offset + childSize / 2) / childSize;
        moveTo((int) Math.max(0, Math.min(getItemCount() - 1, nearest)));
    }

    /**
     * Makes position the current item and scrolls it to the centre.
     */
    private void moveTo(int position) {
        // Stopping a running fling reports the idle state; that must not snap elsewhere.
        if (recyclerView != null) {
            stopping = true;
            recyclerView.stopScroll();
            stopping = false;
        }
        if (position != currentPosition) {
            scrolled += (currentPosition - position) * childSize;
            currentPosition = position;
            settlePending = true;
            listener.onItemScrollStart();
        }
        if (scrolled == 0) {
            if (settlePending) {
                settlePending = false;
                listener.onItemSettled();
            }
            return;
        }
        ItemScroller scroller = new ItemScroller();
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position < 0 || position >= state.getItemCount()) {
            return;
        }
        moveTo(position);
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        currentPosition = position;
        scrolled = 0;
        requestLayout();
        listener.onCurrentItemChanged();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
        applyTransformer();
    }

    public void setItemTransitionTimeMillis(int itemTransitionTimeMillis) {
        this.transitionTimeMillis = itemTransitionTimeMillis;
    }

    public void setOffscreenItems(int offscreenItems) {
        this.offscreenItems = offscreenItems;
        requestLayout();
    }

    public void setOrientation(Orientation orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            scrolled = 0;
            childSize = 0;
            removeAllViews();
            requestLayout();
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        listener.onScrollFlagChanged(scrollable);
    }

    /**
     * Scrolls the rest of "scrolled" away in transitionTimeMillis, whether or not the target view
     * is laid out yet.
     */
    private class ItemScroller extends RecyclerView.SmoothScroller {

        private boolean issued = false;

        @Override
        protected void onStart() {
        }

        @Override
        protected void onStop() {
        }

        @Override
        protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, Action action) {
            issue(action);
        }

        @Override
        protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
            issue(action);
        }

        private void issue(Action action) {
            if (issued || scrolled == 0) {
                return;
            }
            issued = true;
            int distance = -scrolled;
            action.update(isHorizontal() ? distance : 0, isHorizontal() ? 0 : distance,
                    transitionTimeMillis, interpolator);
        }

        /**
         * The distance is known without a direction vector.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return null;
        }
    }

    public interface LayoutManagerListener {

        void onItemSettled();

        /**
         * @param position how far the content has moved from the current item, in items; negative
         *                 towards the next item
         */
        void onScrollProgress(float position);

        void onScrollFlagChanged(boolean scroll);

        void onItemScrollStart();

        void onItemLaidOut();

        void onCurrentItemChanged();
    }
}
