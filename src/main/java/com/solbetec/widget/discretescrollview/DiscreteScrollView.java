/*
 * A RecyclerView that moves one item at a time through a DiscreteLayoutManager, passes that
 * manager's callbacks on to scroll and item-changed listeners, and acts as a nested scrolling
 * parent. When a nested scroll starts, onStartNestedScroll resets three flags and halts the
 * rebound spring. Each scroll step then goes to onNestedPreScroll, which may consume part of it or
 * all of it. Leftover scroll reaches onNestedScroll, which decides whether the pager takes over
 * later pre-scrolls. Nested flings either go to the layout manager or seed the spring, whose
 * updates become scrollBy calls. onStopNestedScroll snaps to the nearest item. The shared flags
 * keep spring rest callbacks from snapping during a gesture or snapping twice after one.
 */
package com.solbetec.widget.discretescrollview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.solbetec.R;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceSpringAnimator;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.discretescrollview.transform.ItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView
        extends RecyclerView
        implements android.support.v4.view.NestedScrollingParent, com.facebook.rebound.SpringListener {
    
    /**
     * Stored as an ordinal because the styled attribute is read as an int. init uses that int
     * directly as an index into Orientation.values(), so an out-of-range XML value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int defaultOrientation = com.solbetec.widget.discretescrollview.Orientation.HORIZONTAL.ordinal();
    
    /**
     * When true, onNestedPreScroll takes the whole delta before the child sees it. onNestedScroll
     * sets it, and onScrollStateChanged, the fling handlers and start/stop of a nested scroll clear it.
     */
    private boolean childScrolling = false;
    
    /**
     * True from onStartNestedScroll until a nested fling or stop. While set, the animator callback
     * onSpringAtRest does not call layoutManager.snapToNearestItem().
     */
    private boolean nestedScrollActive = false;
    
    /**
     * Set by onStopNestedScroll, which calls snapToNearestItem() itself. This keeps later onSpringAtRest callbacks from
     * calling it a second time.
     */
    private boolean nestedScrollStopped = false;
    
    /**
     * Created once in init. It is the only kind of layout manager setLayoutManager accepts.
     */
    private DiscreteLayoutManager layoutManager;
    /**
     * Raw-typed listener lists, which is why the dispatch methods suppress unchecked warnings.
     */
    private List<DiscreteScrollListener> scrollListeners;
    private List<OnItemChangedListener> itemChangedListeners;
    private android.support.v4.view.NestedScrollingParentHelper nestedScrollHelper;
    /**
     * The spring's value is a screen offset that onNestedFling drives toward 0.
     */
    private com.facebook.rebound.Spring flingAnimator;
    /**
     * The spring value last turned into a scroll. onNestedFling seeds it with the start value so
     * the first update scrolls only by the change.
     */
    private double springPosition;
    
    public DiscreteScrollView (final Context context) {
        super(context);
        init(null);
    }
    
    public DiscreteScrollView (final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    
    public DiscreteScrollView (final Context context, final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    /**
     * Skips the lookup when nobody listens. Unlike onItemScrollStart, it passes a null holder
     * through when the current item has no attached view.
     */
    private void dispatchCurrentItem () {
        if (!itemChangedListeners.isEmpty()) {
            final int curPos = layoutManager.getCurrentPosition();
            dispatchItemChanged(findViewHolderForItem(curPos), curPos);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void dispatchScroll (final float percent, final ViewHolder currentHolder,
                                 final ViewHolder newHolder) {
        for (DiscreteScrollListener scrollListener : scrollListeners) {
            scrollListener.onScroll(percent, currentHolder, newHolder);
        }
    }
    
    /**
     * The listener lists are created before the layout manager whose callback reads them. Passing
     * a DiscreteLayoutManager here satisfies the type check in setLayoutManager.
     */
    @SuppressWarnings("unchecked")
    private void init (final AttributeSet attrs) {
        scrollListeners = new ArrayList<DiscreteScrollListener>();
        itemChangedListeners = new ArrayList<OnItemChangedListener>();
        int orientOrdinal = this.defaultOrientation;
        if (attrs != null) {
            final TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs,
                            R.styleable.DiscreteScrollView );
            orientOrdinal = typedArray.getInt(
                    R.styleable.DiscreteScrollView_orientation,
                    this.defaultOrientation);
            typedArray.recycle();
        }
        layoutManager = new DiscreteLayoutManager(getContext(),
                new LayoutManagerCallback(), com.solbetec.widget.discretescrollview.Orientation.values()[orientOrdinal]);
        setLayoutManager(layoutManager);
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        nestedScrollHelper = new android.support.v4.view.NestedScrollingParentHelper(this);
        // With overshoot clamping, the spring counts as at rest once it passes its end value, so
        // the scroll does not swing back past 0.
        flingAnimator = com.facebook.rebound.SpringSystem.create().createSpring().setSpringConfig(BounceSpringAnimator.DEFAULT_SPRING);
        flingAnimator.setOvershootClampingEnabled(true);
        // Registers this view as the animator's listener, so the onSpring* methods below receive its
        // callbacks.
        flingAnimator.addListener(this);
    }
    
    @SuppressWarnings("unchecked")
    private void dispatchSettled (final ViewHolder currentHolder, final int position) {
        for (DiscreteScrollListener scrollListener : scrollListeners) {
            scrollListener.onSettled(currentHolder, position);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void dispatchScrollStart (final ViewHolder currentHolder, final int position) {
        for (DiscreteScrollListener scrollListener : scrollListeners) {
            scrollListener.onScrollStart(currentHolder, position);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void dispatchItemChanged (final ViewHolder currentHolder, final int position) {
        for (OnItemChangedListener itemChangedListener : itemChangedListeners) {
            itemChangedListener.onItemChanged(currentHolder, position);
        }
    }
    
    /**
     * Scrolls by the change since the previous update along the axis picked by layoutManager.canScrollVertically().
     * Example: springPosition 100 and getCurrentValue() 130.4 give scrollBy 30, and springPosition becomes
     * 130.4.
     */
    @Override
    public void onSpringUpdate (final com.facebook.rebound.Spring spring) {
        final double position = spring.getCurrentValue();
        if (layoutManager.canScrollVertically()) {
            scrollBy(0, (int) (position - springPosition));
        }
        else {
            scrollBy((int) (position - springPosition), 0);
        }
        springPosition = position;
    }
    
    public void addOnItemChangedListener (
            final OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }
    
    /**
     * Calls snapToNearestItem() only when no nested gesture is running and none has just stopped.
     */
    @Override
    public void onSpringAtRest (final com.facebook.rebound.Spring spring) {
        if (!nestedScrollStopped && !nestedScrollActive) {
            layoutManager.snapToNearestItem();
        }
    }
    
    /**
     * Returns super's result unchanged. Only a handled fling passes the velocities to the layout
     * manager; otherwise snapToNearestItem() runs.
     */
    @Override
    public boolean fling (final int velocityX, final int velocityY) {
        final boolean flung = super.fling(velocityX, velocityY);
        if (flung) {
            layoutManager.onFling(velocityX, velocityY);
        }
        else {
            layoutManager.snapToNearestItem();
        }
        return flung;
    }
    
    @Override
    public void onSpringActivate (final com.facebook.rebound.Spring spring) {
    }
    
    @Override
    public void onSpringEndStateChange (final com.facebook.rebound.Spring spring) {
    }
    
    /**
     * Reaching idle ends any takeover that onNestedScroll started, so the next pre-scroll goes
     * back to partial consumption.
     */
    @Override
    public void onScrollStateChanged (final int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            childScrolling = false;
        }
    }
    
    public int getCurrentItem () {
        return layoutManager.getCurrentPosition();
    }
    
    @Override
    public int getNestedScrollAxes () {
        return nestedScrollHelper.getNestedScrollAxes();
    }
    
    /**
     * Returns null when the position has no attached child view, for example an offscreen or
     * out-of-range position.
     */
    public ViewHolder findViewHolderForItem (final int position) {
        final View view = layoutManager.findViewByPosition(position);
        return view != null ? getChildViewHolder(view) : null;
    }
    
    /**
     * Uses the current item's screen position as the spring's start. If that item isn't attached,
     * it returns false. It returns true even when neither axis has a non-zero velocity, and in
     * that case the spring is left untouched.
     */
    @Override
    public boolean onNestedFling (final View target, final float velocityX,
                                  final float velocityY, final boolean consumed) {
        final ViewHolder currentHolder =
                findViewHolderForItem(getCurrentItem());
        if (currentHolder == null) {
            return false;
        }
        final int[] loc = new int[2];
        currentHolder.itemView.getLocationOnScreen(loc);
        if (layoutManager.canScrollHorizontally() && velocityX != 0) {
            final int locAbs = Math.abs(loc[0]);
            // The magnitude comes from the item's screen x, while the sign follows the fling
            // direction. Example: loc[0] = -120 and velocityX 800 give a start of 120, and the
            // spring runs from 120 to 0, so onSpringUpdate scrolls by negative steps.
            springPosition = velocityX > 0 ? locAbs : -locAbs;
            flingAnimator.setCurrentValue(springPosition);
            flingAnimator.setEndValue(0.0);
            flingAnimator.setVelocity(velocityX);
        }
        else if (layoutManager.canScrollVertically() && velocityY != 0) {
            final int locAbs = Math.abs(loc[1]);
            springPosition = velocityY > 0 ? locAbs : -locAbs;
            flingAnimator.setCurrentValue(springPosition);
            flingAnimator.setEndValue(0.0);
            flingAnimator.setVelocity(velocityY);
        }
        childScrolling = false;
        nestedScrollActive = false;
        return true;
    }
    
    @Override
    public boolean onNestedPreFling (final View target, final float velocityX,
                                     final float velocityY) {
        // Returning true claims the whole fling for this view, so the child does not fling itself.
        // The layout manager handles the velocities instead.
        layoutManager.onFling((int) velocityX, (int) velocityY);
        childScrolling = false;
        nestedScrollActive = false;
        return true;
    }
    
    @Override
    public void onNestedPreScroll (final View target, final int dx,
                                   final int dy, final int[] consumed) {
        // While taking over, both deltas are reported as consumed on both axes, whatever the
        // orientation.
        if (childScrolling) {
            scrollBy(dx, dy);
            consumed[0] = dx;
            consumed[1] = dy;
        }
        else {
            final ViewHolder currentHolder =
                    findViewHolderForItem(getCurrentItem());
            if (currentHolder == null) {
                return;
            }
            final int[] loc = new int[2];
            currentHolder.itemView.getLocationOnScreen(loc);
            // Consume scroll that moves the current item back toward its aligned position
            if (layoutManager.canScrollHorizontally() && loc[0] != 0 && loc[0] * dx > 0) {
                // Clamps at the screen position so the item stops exactly there. Example: loc[0] =
                // 40 and dx = 60 scroll 40 and consume 40, leaving 20 for the child. With dx = 25,
                // all 25 is scrolled and consumed.
                if (Math.abs(dx) > Math.abs(loc[0])) {
                    scrollBy(loc[0], 0);
                    consumed[0] = loc[0];
                    consumed[1] = 0;
                }
                else {
                    scrollBy(dx, 0);
                    consumed[0] = dx;
                    consumed[1] = 0;
                }
            }
            else if (layoutManager.canScrollVertically() && loc[1] != 0 && loc[1] * dy > 0) {
                if (Math.abs(dy) > Math.abs(loc[1])) {
                    scrollBy(0, loc[1]);
                    consumed[0] = 0;
                    consumed[1] = loc[1];
                }
                else {
                    scrollBy(0, dy);
                    consumed[0] = 0;
                    consumed[1] = dy;
                }
            }
        }
    }
    
    @Override
    public void onNestedScroll (final View target, final int dxConsumed,
                                final int dyConsumed,
                                final int dxUnconsumed, final int dyUnconsumed) {
        // && binds tighter than ||, so each axis only counts when the layout manager can scroll
        // along it.
        if (layoutManager.canScrollHorizontally() && dxUnconsumed != 0 ||
                layoutManager.canScrollVertically() && dyUnconsumed != 0) {
            // Both leftovers are passed on. RecyclerView.scrollBy ignores the axis its layout
            // manager cannot scroll.
            scrollBy(dxUnconsumed, dyUnconsumed);
            final ViewHolder currentHolder =
                    findViewHolderForItem(getCurrentItem());
            if (currentHolder == null) {
                return;
            }
            final int[] loc = new int[2];
            currentHolder.itemView.getLocationOnScreen(loc);
            // Past this distance the pager takes over all further pre-scroll
            final int threshold = DisplayUtils.dpToPx(getContext(), 50.0F);
            boolean scroll = false;
            // Takes over once the item is more than the threshold from screen x 0 and the leftover
            // has the opposite sign. Example: with threshold 100 px, loc[0] = -150 and
            // dxUnconsumed = 20 give a negative product, so childScrolling becomes true.
            if (layoutManager.canScrollHorizontally() && Math.abs(loc[0]) > threshold &&
                    loc[0] * dxUnconsumed < 0) {
                scroll = true;
            }
            if (layoutManager.canScrollVertically() && Math.abs(loc[1]) > threshold &&
                    loc[1] * dyUnconsumed < 0) {
                scroll = true;
            }
            // Reassigned on every call that has leftover scroll, so it can switch the takeover off
            // as well as on.
            childScrolling = scroll;
        }
    }
    
    @Override
    public void onNestedScrollAccepted (final View child, final View target,
                                        final int axes) {
        nestedScrollHelper.onNestedScrollAccepted(child, target, axes);
    }
    
    /**
     * Accepts every nested scroll on any axis. Halting a running spring lets the new touch take
     * over from an unfinished fling.
     */
    @Override
    public boolean onStartNestedScroll (final View child, final View target,
                                        final int nestedScrollAxes) {
        childScrolling = false;
        nestedScrollActive = true;
        nestedScrollStopped = false;
        if (!flingAnimator.isAtRest()) {
            flingAnimator.setAtRest();
        }
        return true;
    }
    
    /**
     * nestedScrollStopped is set before snapToNearestItem() runs, so a later onSpringAtRest callback does not repeat
     * it.
     */
    @Override
    public void onStopNestedScroll (final View target) {
        nestedScrollHelper.onStopNestedScroll(target);
        childScrolling = false;
        nestedScrollActive = false;
        nestedScrollStopped = true;
        if (!flingAnimator.isAtRest()) {
            flingAnimator.setAtRest();
        }
        layoutManager.snapToNearestItem();
    }
    
    public void setItemTransformer (final ItemTransformer itemTransformer) {
        layoutManager.setItemTransformer(itemTransformer);
    }
    
    public void setItemTransitionTimeMillis (final int itemTransitionTimeMillis) {
        layoutManager.setItemTransitionTimeMillis(itemTransitionTimeMillis);
    }
    
    @Override
    public void setLayoutManager (final LayoutManager layout) {
        // init passes a DiscreteLayoutManager, so construction gets past this check. Any other
        // layout manager set later is rejected.
        if (!(layout instanceof DiscreteLayoutManager)) {
            throw new IllegalArgumentException(
                    "You should not set LayoutManager on DiscreteScrollView.class instance. Library uses a special one. Just don\\'t call the method.");
        }
        super.setLayoutManager(layout);
    }
    
    public void setOffscreenItems (final int items) {
        layoutManager.setOffscreenItems(items);
    }
    
    @Override
    public void setOnScrollChangeListener (final OnScrollChangeListener l) {
        super.setOnScrollChangeListener(l);
    }
    
    public void setOrientation (final com.solbetec.widget.discretescrollview.Orientation orientation) {
        layoutManager.setOrientation(orientation);
    }
    
    public void setScrollable (final boolean scrollable) {
        layoutManager.setScrollable(scrollable);
    }
    
    /**
     * onScroll gets the raw progress value from the layout manager. Its sign chooses which
     * neighbour is passed as newHolder, as onScrollProgress shows.
     */
    public interface DiscreteScrollListener<T extends ViewHolder> {
        
        void onScroll (final float scrollPosition, final T currentHolder,
                       final T newHolder);
        
        void onSettled (final T currentHolder, final int adapterPosition);
        
        void onScrollStart (final T currentHolder, final int adapterPosition);
    }
    
    public interface OnItemChangedListener<T extends ViewHolder> {
        
        void onItemChanged (final T viewHolder, final int adapterPosition);
    }
    
    /**
     * Turns layout manager events into listener calls, resolving positions to view holders through
     * findViewHolderForItem.
     */
    private class LayoutManagerCallback
            implements DiscreteLayoutManager.LayoutManagerListener {
        
        @Override
        public void onItemSettled () {
            if (!scrollListeners.isEmpty()) {
                final int curPos = layoutManager.getCurrentPosition();
                final ViewHolder holder =
                        findViewHolderForItem(curPos);
                // A settled item without an attached view is not reported.
                if (holder != null) {
                    dispatchSettled(holder, curPos);
                }
            }
        }
        
        @Override
        public void onScrollProgress (final float position) {
            if (!scrollListeners.isEmpty()) {
                final int currentPos = getCurrentItem();
                final ViewHolder currentHolder =
                        findViewHolderForItem(getCurrentItem());
                // A negative progress points at the next item and a positive one at the previous
                // item. Example: current position 3 with progress -0.4 gives 4, and 0.4 gives 2.
                // At either end of the list the neighbour lookup returns null and nothing is
                // dispatched.
                final int newPos = currentPos + (position < 0 ? 1 : -1);
                final ViewHolder newCurrentHolder =
                        findViewHolderForItem(newPos);
                if (currentHolder == null || newCurrentHolder == null) {
                    return;
                }
                dispatchScroll(position, currentHolder, newCurrentHolder);
            }
        }
        
        @Override
        public void onScrollFlagChanged (final boolean scroll) {
        }
        
        @Override
        public void onItemScrollStart () {
            // Runs if either list has listeners. A scroll start also counts as an item change for
            // the position being left, and both are sent only when its holder exists.
            if (!itemChangedListeners.isEmpty() ||
                    !scrollListeners.isEmpty()) {
                final int curPos = layoutManager.getCurrentPosition();
                final ViewHolder holder =
                        findViewHolderForItem(curPos);
                if (holder != null) {
                    dispatchScrollStart(holder, curPos);
                    dispatchItemChanged(holder, curPos);
                }
            }
        }
        
        @Override
        public void onItemLaidOut () {
            // Deferred with post so the lookup runs after the layout pass, when the current item's
            // view can be found.
            post(new Runnable() {
                @Override
                public void run () {
                    dispatchCurrentItem();
                }
            });
        }
        
        @Override
        public void onCurrentItemChanged () {
            dispatchCurrentItem();
        }
    }
}
