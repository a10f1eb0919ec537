/*
 * Extends a staggered grid so the list can be dragged past its ends and then springs back. The
 * scroll overrides let scrolling continue past the content by shifting children by the unconsumed
 * part, while offsetX and offsetY accumulate the distance and getOverScroll measures it against
 * bounds. An item touch listener claims every gesture, and touchMode decides per gesture whether
 * events go to the touched child or to a GestureDetector. That detector's onScroll damps movement
 * while over-scrolled, and its onFling posts a capped fling. On release, or when a scroll settles
 * past an edge, startBounce drives a BounceSpringAnimator whose updates reach onPositionChanged,
 * which scrolls the list so the over-scroll follows the spring to 0.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.touch.ItemTouchHandler;
import com.solbetec.flexibleadapter.layoutmanager.PositionSmoothScroller;
import com.solbetec.flexibleadapter.layoutmanager.ScrollStateListener;
import com.solbetec.flexibleadapter.layoutmanager.ScrollableLayoutManager;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.callback.IndexListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BounceStaggeredLayoutManager extends StaggeredGridLayoutManager
                implements BounceHost, BounceSpringAnimator.BounceListener, ScrollableLayoutManager {

    private BounceSpringAnimator animator = null;               // the backing animator
    /**
     * Set on each touch down and each onScrolled call; a gap of more than 500 ms counts as no
     * motion, and the initial -1 makes the first gap large.
     */
    private long lastEventTime = -1;                            // time of the last touch down or scroll event
    /**
     * Pixels per second along the orientation axis, signed like the scroll delta, as computed by
     * updateVelocity.
     */
    private double velocity = 0;                                // the scroll velocity
    /**
     * True from startBounce until cancelBounce; while it is true, onPositionChanged scrolls the
     * list and IDLE is not passed to scroll listeners.
     */
    private boolean animating = false;                          // are we animating
    /**
     * True between touch down and release; onScrolled skips its bounce logic while it is set.
     */
    private boolean touchActive = false;                        // is there an active touch

    /**
     * Set by startBounce to choose which side's over-scroll onPositionChanged tracks.
     */
    private int horizontalEdge = -1;                  // which side is bouncing - 1/4
    private int verticalEdge = -1;                    // which side is bouncing 2/8, -1 is undefined

    /**
     * Running total of the scroll reported by scrollHorizontallyBy, including distance past the
     * content; getOverScroll compares it with bounds.
     */
    private int offsetX = 0;                                    // the horizontal list offset
    private int offsetY = 0;                                    // the vertical list offset

    private int[] bounds = new int[4];                          // left, top, right, bottom bounds
    /**
     * Float.MAX_VALUE means no down position is recorded; handleTouch measures drag distance only
     * when both are set.
     */
    private float downX = Float.MAX_VALUE;
    private float downY = Float.MAX_VALUE;

    /**
     * 0 means undecided (the child gets down and up), 1 means the GestureDetector scrolls the
     * list, and 2 means events are forwarded to touchedChild; it is chosen again on each
     * ACTION_DOWN.
     */
    private int touchMode = 0;                                  // how is this touch being handled
    private View touchedChild = null;
    /**
     * Adapter position of touchedChild, or -1 when there is none.
     */
    private int touchedPosition = -1;

    private List<ScrollStateListener> scrollListeners;
    /**
     * Last state seen by onScrollStateChanged; a touch down while it is not IDLE goes straight to
     * list scrolling.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    private IndexListener overScrollHelper = null;
    /**
     * 15 sets all four bits, so every side may over-scroll.
     */
    private int edgeMask = 15;                                  // sides allowed to over scroll: 1 left, 2 top, 4 right, 8 bottom

    private GestureDetector gestureDetector = null;
    /**
     * When set, supplies the offsets that onLayoutCompleted adopts.
     */
    private OffsetProvider offsetProvider = null;

    private final WeakReference<RecyclerView> recyclerRef;      // a reference to the list
    /**
     * A single PositionSmoothScroller shared by every smoothScrollToPosition call.
     */
    private RecyclerView.SmoothScroller smoothScroller;           // the smooth scroller

    public BounceStaggeredLayoutManager(RecyclerView recycler, int spanCount) {
        // Orientation 1 is the vertical value of RecyclerView and StaggeredGridLayoutManager.
        this(recycler, spanCount, 1);
    }

    public BounceStaggeredLayoutManager(RecyclerView recycler,
                                        int spanCount,
                                        int orientation) {
        super(spanCount, orientation);

        // Must be assigned first, because the animator callbacks and the register and init methods
        // below reach the list through this reference.
        recyclerRef = new WeakReference<>(recycler);
        animator = new BounceSpringAnimator(this);
        smoothScroller = new PositionSmoothScroller(recycler.getContext());
        offsetX = 0;
        offsetY = 0;
        setBounds(0, 0, 0, 0);
        // The manager attaches itself, so callers do not call setLayoutManager.
        recycler.setLayoutManager(this);
        initGestureDetector();
        registerScrollListener();
        registerTouchListener();
    }

    private void registerScrollListener() {
        recyclerRef.get().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Over-scroll per side, using the bit values 1 left, 2 top, 4 right, 8 bottom.
                int l = getOverScroll(1);
                int t = getOverScroll(2);
                int r = getOverScroll(4);
                int b = getOverScroll(8);

                // This call also refreshes the velocity field and lastEventTime; the local
                // variable shadows the field, which is read below through
                // BounceStaggeredLayoutManager.this.
                double velocity = updateVelocity(dx, dy);

                if (!touchActive) {

                    // After release, a scroll that is back within bounds ends any bounce.
                    if (l == 0 && t == 0 && r == 0 && b == 0) {
                        cancelBounce();
                    }
                    else {
                        if (!animating) {
                            // A bounce starts when the shouldBounce check for the orientation is
                            // false, e.g. a vertical settle past the top at or below the minimum
                            // fling velocity.
                            boolean cancel = getOrientation() == RecyclerView.HORIZONTAL ?
                                    !shouldBounceStart(l, r, velocity) :
                                    !shouldBounceEnd(t, b, velocity);

                            if (cancel) {
                                // A horizontal list keeps its speed for x and a vertical one
                                // zeroes it; the spring takes magnitudes on both axes.
                                velocity = getOrientation() == RecyclerView.HORIZONTAL ? velocity : 0;
                                velocity = Math.abs(velocity);

                                double vy = Math.abs(getOrientation() == RecyclerView.HORIZONTAL ? 0
                                        : BounceStaggeredLayoutManager.this.velocity);

                                startBounce(velocity, vy, l, t, r, b);
                            }
                        }
                    }
                }
            }
        });
    }

    private void registerTouchListener() {
        recyclerRef.get().addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                int action = motionEvent.getActionMasked();
                // For a new gesture, a list that is still moving makes the touch scroll only;
                // otherwise a touch on an item with an adapter position stays undecided (mode 0)
                // until handleTouch sees movement.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        touchMode = 1;
                    }
                    else {
                        findTouchedChild(recyclerView, motionEvent);
                        touchMode = touchedChild != null && touchedPosition != -1 ? 0 : 1;
                    }
                    // Stops any bounce and fling so the finger takes over from the current
                    // position, and reports DRAGGING right away.
                    lastEventTime = SystemClock.elapsedRealtime();
                    cancelBounce();
                    recyclerRef.get().stopScroll();
                    touchActive = true;
                    dispatchScrollState(RecyclerView.SCROLL_STATE_DRAGGING);
                }

                handleTouch(recyclerView, motionEvent);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    onTouchRelease();
                }

                // Returning true claims the whole gesture, so RecyclerView sends the rest of its
                // events to onTouchEvent below instead of handling them itself.
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                handleTouch(recyclerView, motionEvent);

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                        || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    onTouchRelease();
                }
            }
        });
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(recyclerRef.get().getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int l = getOverScroll(1);
                int t = getOverScroll(2);
                int r = getOverScroll(4);
                int b = getOverScroll(8);

                // Within bounds the fling always runs; past an edge it runs only when the
                // shouldBounce check for the orientation passes.
                boolean overScrolled = l > 0 || t > 0 || r > 0 || b > 0;

                if (!overScrolled) {
                    dispatchScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                    // The velocities are negated because GestureDetector reports finger motion,
                    // while fling takes the scroll direction, which is the opposite.
                    recyclerRef.get().post(new FlingScroller((int)-velocityX,
                                                             (int)-velocityY));
                }
                else if (getOrientation() == RecyclerView.HORIZONTAL ?
                        shouldBounceStart(l, r, velocity) :
                        shouldBounceEnd(t, b, velocity)) {

                    cancelBounce();
                    dispatchScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                    recyclerRef.get().post(new FlingScroller((int) -velocityX,
                                                             (int) -velocityY));
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int l = getOverScroll(1);
                int t = getOverScroll(2);
                int r = getOverScroll(4);
                int b = getOverScroll(8);

                // Past an edge, the drag is damped by (1 - over-scroll / list size) * 0.45: with
                // height 1000 and over-scroll 200 the factor is 0.36, so distanceY 50 scrolls 18
                // px, and the damping grows as the pull lengthens.
                if (l > 0 || t > 0 || r > 0 || b > 0) {
                    double factor = 1;

                    if (getOrientation() == RecyclerView.HORIZONTAL) {
                        // Picks the side that is over-scrolled, checking the end side first when
                        // isReverseLayout is true.
                        int offset = isReverseLayout() ? (r > 0 ? r : l) :
                                (l > 0 ? l : r);

                        factor = (1 - (double)offset / recyclerRef.get().getWidth()) * 0.45;
                    }
                    else {
                        int offset = isReverseLayout() ? (b > 0 ? b : t) :
                                (t > 0 ? t : b);

                        factor = (1 - (double)offset / recyclerRef.get().getHeight()) * 0.45;
                    }

                    // The cast truncates, so small damped steps such as 2 * 0.36 move nothing.
                    recyclerRef.get().scrollBy((int)(distanceX * factor),
                                               (int)(distanceY * factor));
                }
                else {
                    recyclerRef.get().scrollBy((int)distanceX, (int)distanceY);
                }

                return true;
            }

            // Runs after being posted to the list; it clamps each axis to half the list's max
            // fling velocity, e.g. a max of 8000 caps -6000 at -4000.
            class FlingScroller implements Runnable {
                private int velocityX;
                private int velocityY;

                public FlingScroller(int vx, int vy) {
                    velocityX = vx;
                    velocityY = vy;
                }

                @Override
                public void run() {
                    int maxFling = recyclerRef.get().getMaxFlingVelocity();
                    maxFling = (int)(0.5F * maxFling);

                    if (Math.abs(velocityX) > maxFling) {
                        velocityX = velocityX > 0 ? maxFling : -maxFling;
                    }

                    if (Math.abs(velocityY) > maxFling) {
                        velocityY = velocityY > 0 ? maxFling : -maxFling;
                    }

                    recyclerRef.get().fling(velocityX, velocityY);
                }
            }
        });

        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Ends the touch by clearing touch state, then bounces back and reports SETTLING if
     * over-scrolled, or reports IDLE if the list is too slow to fling; a fast release without
     * over-scroll leaves the state unchanged.
     */
    private void onTouchRelease() {
        downX = Float.MAX_VALUE;
        downY = Float.MAX_VALUE;
        touchedChild = null;
        touchedPosition = -1;
        touchActive = false;

        int l = getOverScroll(1);
        int t = getOverScroll(2);
        int r = getOverScroll(4);
        int b = getOverScroll(8);

        // A finger held still for more than 500 ms before lifting counts as zero velocity.
        if (SystemClock.elapsedRealtime() - lastEventTime > 500) {
            velocity = 0;
        }

        // Only one axis carries velocity, the one getOrientation() scrolls along; the spring speed is the
        // magnitude, since it always runs from the over-scroll toward 0.
        if (l > 0 || t > 0 || r > 0 || b > 0) {
            double vx = Math.abs(getOrientation() == RecyclerView.HORIZONTAL ? velocity : 0);
            double vy = Math.abs(getOrientation() == RecyclerView.HORIZONTAL ? 0 : velocity);

            startBounce(vx, vy, l, t, r, b);
            dispatchScrollState(RecyclerView.SCROLL_STATE_SETTLING);
        }
        else if (Math.abs(velocity) < recyclerRef.get().getMinFlingVelocity()) {
            dispatchScrollState(RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Stops both springs and clears animating and the edges, so later spring updates move nothing.
     */
    private void cancelBounce() {
        animator.cancelSprings();
        animating = false;
        horizontalEdge = -1;
        verticalEdge = -1;
    }

    private boolean isReverseLayout() {
        // Vertical lists and lists with layout direction 1 use getReverseLayout() as is, while
        // other horizontal lists invert it, so a horizontal list with direction 0 and no reverse
        // layout reports true.
        return (getOrientation() == RecyclerView.VERTICAL || getLayoutDirection() == 1)
                ? getReverseLayout() : !getReverseLayout();
    }

    /**
     * Picks the edge to return from and starts the spring at its over-scroll distance with a
     * target of 0. The distance is always passed in r (horizontal) or b (vertical): e.g. a
     * vertical list where isReverseLayout is false and t=40 sets verticalEdge to 2 and animates y
     * from 40 to 0.
     */
    private void startBounce(double vx, double vy, int l, int t, int r, int b) {
        animating = true;
        // Stops any running fling so that only the spring moves the list.
        recyclerRef.get().stopScroll();

        if (getOrientation() == RecyclerView.HORIZONTAL) {
            if (isReverseLayout()) {
                if (r > 0) {
                    horizontalEdge = 4;
                }
                else {
                    horizontalEdge = 1;
                    r = l;
                }
            }
            else {
                if (l > 0) {
                    horizontalEdge = 1;
                    r = l;
                }
                else {
                    horizontalEdge = 4;
                }
            }

            animator.animateTo(r, 0, 0, 0, vx, vy);
        }
        else {
            if (isReverseLayout()) {
                if (b > 0) {
                    verticalEdge = 8;
                }
                else {
                    verticalEdge = 2;
                    b = t;
                }
            }
            else {
                if (t > 0) {
                    verticalEdge = 2;
                    b = t;
                }
                else {
                    verticalEdge = 8;
                }
            }

            animator.animateTo(0, b, 0, 0, vx, vy);
        }
    }

    /**
     * Converts a scroll delta into pixels per second along the orientation axis: dy=20 arriving 10
     * ms after the last event gives 20 / 10 * 1000 = 2000. Gaps over 500 ms give 0, and max(delta,
     * 1) avoids dividing by zero for events in the same millisecond.
     */
    private double updateVelocity(int dx, int dy) {
        long time = SystemClock.elapsedRealtime();
        long delta = time - lastEventTime;

        if (delta <= 500) {
            this.velocity = getOrientation() == RecyclerView.HORIZONTAL ? dx : dy;
            this.velocity = this.velocity / Math.max(delta, 1) * 1000.0D;
        }
        else {
            this.velocity = 0;
        }

        lastEventTime = time;
        return this.velocity;
    }

    /**
     * Reports a state both to the RecyclerView's onScrollStateChanged hook and to this manager's
     * override, which records it and notifies listeners.
     */
    private void dispatchScrollState(int status) {
        recyclerRef.get().onScrollStateChanged(status);
        onScrollStateChanged(status);
    }

    /**
     * Lets scrolling go past the content on sides allowed by edgeMask. When super consumes less
     * than dx, the children are shifted by the rest and the full dx is reported: dx=50 with 20
     * consumed shifts them by a further -30 and adds 50 to offsetX. Otherwise only what super
     * consumed is reported and recorded.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = super.scrollHorizontallyBy(dx, recycler, state);

        if (offset != dx && (((edgeMask & 4) != 0 && dx > 0)
                || ((edgeMask & 1) != 0 && dx < 0))) {
            offsetChildrenHorizontal(-dx + offset);
        }
        else {
            dx = offset;
        }

        offsetX += dx;
        return dx;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds[0] = left;
        bounds[2] = right;
        bounds[1] = top;
        bounds[3] = bottom;
    }

    /**
     * After each layout it stops the springs and may adopt the provider's offset for the
     * orientation axis, where Integer.MIN_VALUE means keep the current one. It then scrolls at
     * once by any over-scroll back toward the bounds, so a layout does not leave the list past an
     * edge.
     */
    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        animator.cancelSprings();

        if (offsetProvider != null) {
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                int offset = offsetProvider.getHorizontalOffset();

                if (offset > Integer.MIN_VALUE) {
                    offsetX = offset;
                }
            }
            else {
                int offset = offsetProvider.getVerticalOffset();

                if (offset > Integer.MIN_VALUE) {
                    offsetY = offset;
                }
            }
        }

        int l = getOverScroll(1);
        int t = getOverScroll(2);
        int r = getOverScroll(4);
        int b = getOverScroll(8);

        if (l > 0) {
            recyclerRef.get().scrollBy(l, 0);
        }
        else if (r > 0) {
            recyclerRef.get().scrollBy(-r, 0);
        }

        if (t > 0) {
            recyclerRef.get().scrollBy(0, t);
        }
        else if (b > 0) {
            recyclerRef.get().scrollBy(0, -b);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recycler, RecyclerView.State state, int position) {
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Finds the list item which is being touched
     */
    public void findTouchedChild(RecyclerView recyclerView, MotionEvent motionEvent) {
        touchedChild = null;

        // Hit-tests children in index order against their frame edges, inclusive, and the first
        // match wins. When nothing matches, touchedPosition keeps its earlier value, which
        // onTouchRelease resets to -1.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);

            if (child != null
                    && motionEvent.getX() >= child.getLeft() && motionEvent.getX() <= child.getRight()
                    && motionEvent.getY() >= child.getTop() && motionEvent.getY() <= child.getBottom()) {
                touchedChild = child;
                break;
            }
        }

        if (touchedChild != null) {
            // This may be -1 when the child has no adapter position, and callers treat that the
            // same as no touched child.
            touchedPosition = recyclerView.getChildAdapterPosition(touchedChild);
        }
    }

    public void setOffsetProvider(OffsetProvider provider) {
        offsetProvider = provider;
    }

    /**
     * True only above the minimum fling velocity, with a sign that depends on the over-scrolled
     * side. When getReverseLayout() is true, an over-scrolled right side needs negative velocity and any other
     * case positive; when getReverseLayout() is false, the signs are reversed.
     */
    public boolean shouldBounceStart(int l, int r, double velocity) {
        if (Math.abs(velocity) > recyclerRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                return r > 0 ?
                        velocity < 0
                        :
                        velocity > 0;
            }
            else {
                return l > 0 ?
                        velocity > 0
                        :
                        velocity < 0;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = super.scrollVerticallyBy(dy, recycler, state);

        if (offset != dy && (((edgeMask & 8) != 0 && dy > 0)
                || (((edgeMask & 2) != 0 && dy < 0)))) {
            offsetChildrenVertical(-dy + offset);
        }
        else {
            dy = offset;
        }

        offsetY += dy;
        return dy;
    }

    public void handleTouch(RecyclerView recyclerView, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();

        if (touchMode == 1) {
            // In list mode, the GestureDetector turns the events into onScroll and onFling.
            gestureDetector.onTouchEvent(motionEvent);
        }
        else if (touchMode == 2) {
            // In child mode, each event is copied, shifted into the child's coordinates and
            // dispatched to it.
            if (touchedChild != null && touchedPosition != -1) {
                MotionEvent event = MotionEvent.obtain(motionEvent);
                event.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                touchedChild.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        else {
            // While undecided, the down position is remembered and the down is passed to the
            // child.
            if (action == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getX();
                downY = motionEvent.getY();

                if (touchedChild != null && touchedPosition != -1) {
                    MotionEvent event = MotionEvent.obtain(motionEvent);
                    event.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                    touchedChild.dispatchTouchEvent(event);
                    event.recycle();
                }
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A release before the 4 dp threshold counts as a tap, so the child gets the up or
                // cancel.
                if (touchedChild != null && touchedPosition != -1) {
                    touchMode = 2;
                    MotionEvent event = MotionEvent.obtain(motionEvent);
                    event.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                    touchedChild.dispatchTouchEvent(event);
                    event.recycle();
                }
            }
            else {
                if (downY < Float.MAX_VALUE && downX < Float.MAX_VALUE) {
                    float dx = Math.abs(motionEvent.getX() - downX);
                    float dy = Math.abs(motionEvent.getY() - downY);

                    // The mode is decided once movement passes 4 dp from the down point: e.g. dx
                    // 10 and dy 3 px count as horizontal, so the child keeps the gesture only if
                    // the item's ItemTouchHandler allows horizontal movement.
                    if (Math.sqrt(dx * dx + dy * dy) > DisplayUtils.dpToPx(recyclerRef.get().getContext(), 4.0F)) {
                        ItemTouchHandler scrollable = null;

                        if (recyclerView.getAdapter() != null
                                && recyclerView.getAdapter() instanceof FlexibleAdapter) {
                            scrollable = ((FlexibleAdapter)recyclerView.getAdapter())
                                    .getItemTouchHandler(touchedPosition);
                        }

                        touchMode = 1;
                        // dy < dx selects the horizontal check and anything else the vertical one,
                        // so equal distances count as vertical.
                        if (scrollable != null &&
                                ((dy < dx && scrollable.canMoveHorizontally(touchedPosition))
                                || (dy >= dx && scrollable.canMoveVertically(touchedPosition))) &&
                                touchedChild != null && touchedPosition != -1) {
                            touchMode = 2;

                            MotionEvent event = MotionEvent.obtain(motionEvent);
                            event.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                            touchedChild.dispatchTouchEvent(event);
                            event.recycle();
                        }

                        // When the list takes over, the child receives a cancel, and the replay
                        // below lets the detector's first scroll span the whole movement since the
                        // down.
                        if (touchMode == 1) {
                            if (touchedChild != null && touchedPosition != -1) {
                                MotionEvent event = MotionEvent.obtain(motionEvent);
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                event.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                                touchedChild.dispatchTouchEvent(event);
                                event.recycle();
                            }

                            // replay the initial down event, then the current one
                            MotionEvent event = MotionEvent.obtain(motionEvent);
                            event.setAction(MotionEvent.ACTION_DOWN);
                            event.setLocation(downX, downY);
                            gestureDetector.onTouchEvent(event);
                            event.recycle();

                            gestureDetector.onTouchEvent(motionEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same rule as shouldBounceStart with t and b in place of l and r: e.g. without reverse
     * layout, t > 0 passes only for a positive velocity above the minimum fling velocity.
     */
    public boolean shouldBounceEnd(int t, int b, double velocity) {
        if (Math.abs(velocity) > recyclerRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                return b > 0 ?
                        velocity < 0
                        :
                        velocity > 0;
            }
            else {
                return t > 0 ?
                        velocity > 0
                        :
                        velocity < 0;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public void onPositionChanged(int currentX, int currentY) {
        if (animating) {
            int l = getOverScroll(1);
            int t = getOverScroll(2);
            int r = getOverScroll(4);
            int b = getOverScroll(8);

            if (getOrientation() == RecyclerView.HORIZONTAL) {
                int dx = 0;

                if (horizontalEdge == 1 && l > 0) {
                    dx = l - currentX;
                }
                else if (horizontalEdge == 4 && r > 0) {
                    dx = currentX - r;
                }

                if (dx != 0) {
                    recyclerRef.get().scrollBy(dx, 0);
                }
            }
            else {
                int dy = 0;

                if (verticalEdge == 2 && t > 0) {
                    dy = t - currentY;
                }
                else if (verticalEdge == 8 && b > 0) {
                    dy = currentY - b;
                }

                if (dy != 0) {
                    recyclerRef.get().scrollBy(0, dy);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        scrollState = state;
        if ((state == RecyclerView.SCROLL_STATE_IDLE && !animating)
                || state != RecyclerView.SCROLL_STATE_IDLE) {

            if (scrollListeners != null && scrollListeners.size() > 0) {
                for (ScrollStateListener sl : scrollListeners) {
                    sl.onScrollStateChanged(state);
                }
            }
        }
    }

    // side: 1 left, 2 top, 4 right, 8 bottom
    public int getOverScroll(int side) {
        // Returns how far the offset lies past that side's bound, else 0: with bounds[0]=0 and
        // offsetX=-30, side 1 gives 30, and any other side value gives 0.
        if (side == 1 && bounds[0] > offsetX) {
            return bounds[0] - offsetX;
        }
        else if (side == 4 && offsetX > bounds[2]) {
            return offsetX - bounds[2];
        }
        else if (side == 2 && bounds[1] > offsetY) {
            return bounds[1] - offsetY;
        }
        else if (side == 8 && offsetY > bounds[3]) {
            return offsetY - bounds[3];
        }
        else {
            return 0;
        }
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // Passing null lets the superclass allocate one entry per span, and only the first span's
        // position is returned.
        return super.findFirstVisibleItemPositions((int[])null)[0];
    }

    @Override
    public int findLastVisibleItemPosition() {
        return super.findLastVisibleItemPositions((int[])null)[0];
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        return super.findFirstCompletelyVisibleItemPositions((int[])null)[0];
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        return super.findLastCompletelyVisibleItemPositions((int[])null)[0];
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public void onSettled() {
        dispatchScrollState(RecyclerView.SCROLL_STATE_IDLE);
    }
}
