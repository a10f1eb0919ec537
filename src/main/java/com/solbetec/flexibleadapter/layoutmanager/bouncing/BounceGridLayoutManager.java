/*
 * Turns a GridLayoutManager into a bouncing list: content can be dragged or flung past the bounds
 * set by setBounds, then a BounceSpringAnimator pulls it back. The constructor installs the
 * manager on the RecyclerView and adds a scroll listener and an item touch listener. The touch
 * listener takes every touch and either feeds it to a GestureDetector, which scrolls and flings
 * the list, or forwards it to the item under the finger. The scroll overrides let movement pass
 * the edges and keep offsetX/offsetY, from which getOverscroll measures the overscroll. When the
 * finger lifts past an edge, startBounce runs the spring, and onPositionChanged scrolls the list
 * in step with it.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solbetec.util.DisplayUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.touch.ItemTouchHandler;
import com.solbetec.flexibleadapter.layoutmanager.PositionSmoothScroller;
import com.solbetec.flexibleadapter.layoutmanager.ScrollStateListener;
import com.solbetec.flexibleadapter.layoutmanager.ScrollableLayoutManager;
import com.solbetec.widget.callback.IndexListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BounceGridLayoutManager extends GridLayoutManager implements BounceHost, BounceSpringAnimator.BounceListener, ScrollableLayoutManager {

    /**
     * Created with this manager as its host; startBounce starts it through animateTo, and
     * stopBounce and onLayoutCompleted cancel it.
     */
    private BounceSpringAnimator bouncer = null;
    /**
     * Uptime in ms of the last touch down or scroll callback, used to turn scroll deltas into a
     * speed and to drop a speed older than 500 ms.
     */
    private long lastEventTime = -1;
    /**
     * Signed speed in px/s along the layout axis, set by updateVelocity; its sign follows the
     * scroll delta, not the finger.
     */
    private double velocity = 0;
    /**
     * True from startBounce until stopBounce; while set, onScrolled starts no second bounce,
     * onPositionChanged follows the spring, and an idle state is not passed to listeners.
     */
    private boolean isBouncing = false;
    /**
     * Set on ACTION_DOWN and cleared when the gesture ends; while set, scroll callbacks neither
     * start nor stop a bounce.
     */
    private boolean isTouching = false;
    /**
     * -1 when no bounce runs, otherwise the edge bit (1 or 4) that startBounce chose for the
     * horizontal spring.
     */
    private int horizontalDirection = -1;
    /**
     * -1 when no bounce runs, otherwise the edge bit (2 or 8) that startBounce chose for the
     * vertical spring.
     */
    private int verticalDirection = -1;
    /**
     * Sum of every amount scrollHorizontallyBy reported, overscroll included; after a layout the
     * offset provider may replace it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Bounds in the order left, top, right, bottom, compared with offsetX/offsetY in
     * getOverscroll.
     */
    private int edgeOffsets[] = new int[4];
    /**
     * Float.MAX_VALUE means no down point is recorded; the undecided move branch of handleTouch
     * requires both to be set.
     */
    private float downX = Float.MAX_VALUE;
    private float downY = Float.MAX_VALUE;
    // 0: not decided yet, 1: the gesture detector handles the events, 2: the events go to the touched child
    private int touchMode = 0;
    /**
     * Item view under the finger at ACTION_DOWN and its adapter position; finishing the gesture
     * clears both.
     */
    private View touchedChild = null;
    private int touchedPosition = RecyclerView.NO_POSITION;
    /**
     * Last state passed to onScrollStateChanged; a touch that lands while it is not idle goes
     * straight to the gesture detector, so it grabs the moving list and taps no item.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private IndexListener overscrollListener = null;
    // edges that may be pulled past their bounds: 1 left, 2 top, 4 right, 8 bottom
    private int bounceEdges = 15;
    private GestureDetector gestureDetector = null;
    /**
     * Held weakly; every access goes through get().
     */
    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Receivers of state changes in onScrollStateChanged; when null or empty, none are notified.
     */
    private List<ScrollStateListener> stateListeners;
    /**
     * One PositionSmoothScroller, reused and retargeted on each smoothScrollToPosition call.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * Optional; after each layout it may supply the scroll offset, and Integer.MIN_VALUE means it
     * has none.
     */
    private OffsetProvider offsetProvider = null;

    /**
     * Vertical, not reversed.
     */
    public BounceGridLayoutManager(RecyclerView recyclerView, int spanCount) {
        this(recyclerView, spanCount, GridLayoutManager.VERTICAL, false);
    }

    /**
     * recyclerViewRef must be assigned before the init calls, since each one reads it; the manager
     * attaches itself, so callers need not call setLayoutManager.
     */
    public BounceGridLayoutManager(RecyclerView recyclerView, int spanCount, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), spanCount, orientation, reverseLayout);
        recyclerViewRef = new WeakReference<>(recyclerView);
        bouncer = new BounceSpringAnimator(this);
        smoothScroller = new PositionSmoothScroller(recyclerView.getContext());
        offsetX = 0;
        offsetY = 0;
        setBounds(0, 0, 0, 0);
        recyclerView.setLayoutManager(this);
        initGestureDetector();
        initScrollListener();
        initTouchListener();
    }

    /**
     * For each scroll step, records the speed and, when no finger is down, either starts a bounce
     * at an overscrolled edge or ends one when no edge is overscrolled.
     */
    private void initScrollListener() {
        recyclerViewRef.get().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int left = getOverscroll(1);
                int top = getOverscroll(2);
                int right = getOverscroll(4);
                int bottom = getOverscroll(8);

                updateVelocity(dx, dy);

                if (!isTouching) {
                    if (left !=0 || top !=0 || right !=0 || bottom !=0) {
                        if (!isBouncing) {
                            // A bounce starts only when the motion is too slow, or heads further
                            // past the edge; a fast motion back toward the content is left to
                            // finish on its own.
                            if ((getOrientation() == GridLayoutManager.VERTICAL ? !canFlingBackward(top, bottom, velocity) : !canFlingForward(left, right, velocity))) {
                                // Only the speed on the layout axis is passed to the spring; the
                                // other axis gets 0.
                                startBounce(left, top, right, bottom, Math.abs((getOrientation() == GridLayoutManager.HORIZONTAL ? velocity : 0)), Math.abs((getOrientation() == GridLayoutManager.VERTICAL ? velocity : 0)));
                            }
                        }
                    } else {
                        stopBounce();
                    }
                }
            }
        });
    }

    /**
     * Claims every gesture by returning true from interception, so RecyclerView's own drag
     * handling never runs; the rest of the gesture arrives in onTouchEvent, and both paths go
     * through handleTouch.
     */
    private void initTouchListener() {
        recyclerViewRef.get().addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // The list is still moving, so this touch stops it and drives scrolling rather
                    // than tapping an item.
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        touchMode = 1;
                    } else {
                        findTouchedChild(rv, e);
                        if (touchedChild == null || touchedPosition == RecyclerView.NO_POSITION) {
                            touchMode = 1;
                        } else {
                            // Undecided: handleTouch forwards the down to the item and chooses a
                            // mode once the finger has moved.
                            touchMode = 0;
                        }
                    }
                    // Resetting the time makes the first scroll delta measure its speed from the
                    // touch down.
                    lastEventTime = SystemClock.elapsedRealtime();
                    stopBounce();
                    recyclerViewRef.get().stopScroll();
                    isTouching = true;
                    setScrollState(RecyclerView.SCROLL_STATE_DRAGGING);
                }
                handleTouch(rv, e);

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Up or cancel ends the gesture here as well, for gestures that finish during
                    // interception.
                    finishToucgetReverseLayout();
                }

                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                handleTouch(rv, e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    finishToucgetReverseLayout();
                }
            }
        });
    }


    private void initGestureDetector() {
        // Turns detector callbacks into list motion: flings are posted to the RecyclerView and
        // drags become scrollBy calls, damped while an edge is overscrolled.
        gestureDetector = new GestureDetector(recyclerViewRef.get().getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        int left = getOverscroll(1);
                        int top = getOverscroll(2);
                        int right = getOverscroll(4);
                        int bottom = getOverscroll(8);
                        boolean overCorner = (left > 0 || top > 0 || right > 0 || bottom > 0);
                        if (!overCorner) {
                            setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                            // Detector velocities follow the finger while fling() takes scroll
                            // direction, hence the negation; posting runs the fling after this
                            // event has been handled.
                            recyclerViewRef.get().post(new FlingRunnable((int) -velocityX, (int) -velocityY));
                        } else {
                            // While overscrolled, a fling runs only when the tracked speed points
                            // back into the content; otherwise nothing is posted and the release
                            // starts a bounce.
                            if ((getOrientation() == GridLayoutManager.VERTICAL ? canFlingBackward(top, bottom, velocity) : canFlingForward(left, right, velocity))) {
                                stopBounce();
                                setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                                recyclerViewRef.get().post(new FlingRunnable((int) -velocityX, (int) -velocityY));
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        int left = getOverscroll(1);
                        int top = getOverscroll(2);
                        int right = getOverscroll(4);
                        int bottom = getOverscroll(8);
                        boolean overCorner = (left > 0 || top > 0 || right > 0 || bottom > 0);
                        if (!overCorner) {
                            // The detector's distances are previous minus current position, which
                            // is already the sign scrollBy expects.
                            recyclerViewRef.get().scrollBy((int) distanceX, (int) distanceY);
                        } else {

                            double factor;

                            //add friction/resistance as user keeps scrolling...
                            if (getOrientation() == GridLayoutManager.HORIZONTAL) {
                                int xOverscroll = 0;
                                if (isReversed()) {
                                    xOverscroll = (right > 0) ? right : left;
                                } else {
                                    xOverscroll = (left > 0) ? left : right;
                                }
                                // Resistance grows with the pull: factor = 0.45 * (1 - overscroll
                                // / size), so with a 1000 px view and 200 px overscroll it is 0.36
                                // and a 50 px drag moves 18 px after truncation.
                                factor = 0.9 * 0.5 * (1.0 - ((double) xOverscroll / recyclerViewRef.get().getWidth()));
                            } else {
                                int yOverscroll = 0;
                                if (isReversed()) {
                                    yOverscroll = (bottom > 0) ? bottom : top;
                                } else {
                                    yOverscroll = (top > 0) ? top : bottom;
                                }
                                factor = 0.9 * 0.5 * (1.0 - ((double) yOverscroll / recyclerViewRef.get().getHeight()));
                            }
                            // The damping applies to both axes, though only the layout axis was
                            // measured.
                            recyclerViewRef.get().scrollBy((int) (distanceX * factor), (int) (distanceY * factor));
                        }
                        return true;
                    }

                    // Caps each velocity component at half the RecyclerView's maximum fling speed,
                    // keeping its sign: with a maximum of 8000, -6000 becomes -4000.
                    class FlingRunnable implements Runnable {
                        private int velocityX, velocityY;

                        public FlingRunnable(int velocityX, int velocityY) {
                            this.velocityX = velocityX;
                            this.velocityY = velocityY;
                        }

                        @Override
                        public void run() {
                            int maxFling = (int) (recyclerViewRef.get().getMaxFlingVelocity() * 0.5f);
                            if (Math.abs(velocityX) > maxFling) {
                                velocityX = (velocityX > 0) ? maxFling : -maxFling;
                            }
                            if (Math.abs(velocityY) > maxFling) {
                                velocityY = (velocityY > 0) ? maxFling : -maxFling;
                            }
                            recyclerViewRef.get().fling(velocityX, velocityY);
                        }
                    }
                });
        // Long-press detection is off, so holding a finger still produces no long-press callback.
        gestureDetector.setIsLongpressEnabled(false);

    }

    /**
     * Ends a gesture: clears the down point and touched item, then settles the list by bouncing
     * back from an overscrolled edge, or reports idle when too slow to fling.
     */
    private void finishToucgetReverseLayout() {

        downX = Float.MAX_VALUE;
        downY = Float.MAX_VALUE;
        touchedChild = null;
        touchedPosition = RecyclerView.NO_POSITION;

        isTouching = false;

        int left = getOverscroll(1);
        int top = getOverscroll(2);
        int right = getOverscroll(4);
        int bottom = getOverscroll(8);

        // A finger held still for more than 500 ms before lifting carries no speed into the
        // bounce.
        if (SystemClock.elapsedRealtime() - lastEventTime > 500) {
            velocity = 0;
        }

        if (left > 0 || top > 0 || right > 0 || bottom > 0) {
            startBounce(left, top, right, bottom, Math.abs((getOrientation() == GridLayoutManager.HORIZONTAL ? velocity : 0)), Math.abs((getOrientation() == GridLayoutManager.VERTICAL ? velocity : 0)));
            setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
        } else {
            //scrolled but no bouncing left
            int flingMin = recyclerViewRef.get().getMinFlingVelocity();
            // At or above the fling minimum the state is left as it is, since a fling posted by
            // onFling has already set SETTLING.
            if (Math.abs(velocity) < flingMin) {
                setScrollState(RecyclerView.SCROLL_STATE_IDLE);
            }
        }
    }


    /**
     * Cancels the springs and clears the bounce flag and both directions, so onPositionChanged
     * stops moving the list.
     */
    private void stopBounce() {
        bouncer.cancelSprings();
        isBouncing = false;
        horizontalDirection = -1;
        verticalDirection = -1;
    }

    /**
     * Tells which edge the overscroll is measured from: the right/bottom one when true.
     */
    private boolean isReversed() {
        // For a horizontal layout whose layout direction is not 1 the result is the inverse of
        // getReverseLayout(); in every other case it equals getReverseLayout().
        boolean reversed = true;
        if (getOrientation() != GridLayoutManager.VERTICAL && getLayoutDirection() != 1) {
            if (getReverseLayout()) {
                reversed = false;
            }
        } else {
            reversed = getReverseLayout();
        }
        return reversed;
    }

    /**
     * Stops any running scroll so it does not fight the spring, records which edge is bouncing,
     * and starts the spring from that edge's overscroll.
     */
    private void startBounce(int left, int top, int right, int bottom, double xV, double yV) {
        isBouncing = true;
        recyclerViewRef.get().stopScroll();

        if (getOrientation() == GridLayoutManager.VERTICAL) {
            if (isReversed()) {
                if (bottom > 0) {
                    verticalDirection = 8;
                } else {
                    verticalDirection = 2;
                    // The top overscroll is copied into bottom so one animateTo call serves either
                    // edge; the same holds for left into right below.
                    bottom = top;
                }
            } else {
                if (top > 0) {
                    verticalDirection = 2;
                    bottom = top;
                } else {
                    verticalDirection = 8;
                }
            }
            bouncer.animateTo(0, bottom, 0, 0, xV, yV);
        } else {
            if (isReversed()) {
                if (right > 0) {
                    horizontalDirection = 4;
                } else {
                    horizontalDirection = 1;
                    right = left;
                }
            } else {
                if (left > 0) {
                    horizontalDirection = 1;
                    right = left;
                } else {
                    horizontalDirection = 4;
                }
            }
            bouncer.animateTo(right, 0, 0, 0, xV, yV);
        }
    }

    /**
     * Turns a scroll delta into px/s: dy = 30 after 15 ms gives 30 / 15 * 1000 = 2000; a 0 ms gap
     * counts as 1 ms, and a gap over 500 ms gives 0.
     */
    private double updateVelocity(int dx, int dy) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastEventTime;

        if (elapsed <= 500) {
            velocity = ((getOrientation() == GridLayoutManager.HORIZONTAL) ? dx : dy);
            velocity = (velocity / Math.max(elapsed, 1));
            velocity = velocity * 1000;
        } else {
            velocity = 0;
        }
        lastEventTime = now;
        return velocity;
    }

    /**
     * Reports a state to the RecyclerView's hook and then to this manager, which stores it and
     * informs the listeners.
     */
    private void setScrollState(int newState) {
        recyclerViewRef.get().onScrollStateChanged(newState);
        onScrollStateChanged(newState);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Super returns what the grid could really scroll; at an edge that is less than dx.
        int result = super.scrollHorizontallyBy(dx, recycler, state);

        if (result != dx) {
            if (((bounceEdges & 4) != 0 && (dx > 0)) ||
                    ((bounceEdges & 1) != 0 && (dx < 0))) {
                // move the children by the part the list could not scroll itself
                offsetChildrenHorizontal((result - dx));
                result = dx;
            }
        }
        // Reporting the full amount also makes RecyclerView's scroll callback receive it, which
        // keeps the speed measure moving during overscroll.
        offsetX += result;
        return result;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        edgeOffsets[0] = left;
        edgeOffsets[1] = top;
        edgeOffsets[2] = right;
        edgeOffsets[3] = bottom;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        // A relayout cancels any running spring before the offset is checked again.
        bouncer.cancelSprings();
        if (offsetProvider != null) {
            if (getOrientation() == GridLayoutManager.HORIZONTAL) {
                int provided = offsetProvider.getHorizontalOffset();
                // Integer.MIN_VALUE means the provider has no offset, so the tracked one is kept.
                if (provided > Integer.MIN_VALUE) {
                    offsetX = provided;
                }
            } else {
                int provided = offsetProvider.getVerticalOffset();
                if (provided > Integer.MIN_VALUE) {
                    offsetY = provided;
                }
            }
        }
        int left = getOverscroll(1);
        int top = getOverscroll(2);
        int right = getOverscroll(4);
        int bottom = getOverscroll(8);

        // Scrolling by the overscroll moves the offset back onto the bound, e.g. offsetX -25 with
        // a left bound of 0 scrolls by 25; on each axis only one edge is corrected.
        if (left > 0) {
            recyclerViewRef.get().scrollBy(left, 0);
        } else if (right > 0) {
            recyclerViewRef.get().scrollBy(-right, 0);
        }

        if (top > 0) {
            recyclerViewRef.get().scrollBy(0, top);
        } else if (bottom > 0) {
            recyclerViewRef.get().scrollBy(0, -bottom);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Picks the first child, in child order, whose bounds contain the touch point, edges included.
     * When none matches, touchedPosition keeps its old value, so callers test touchedChild first.
     */
    public void findTouchedChild(RecyclerView rv, MotionEvent e) {
        touchedChild = null;

        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);

            if (child != null && (e.getX() >= child.getLeft() && e.getX() <= child.getRight() && e.getY() >= child.getTop() && e.getY() <= child.getBottom())) {
                touchedChild = child;
                break;
            }
        }
        if (touchedChild != null) {
            touchedPosition = rv.getChildAdapterPosition(touchedChild);
        }
    }

    public void setOffsetProvider(OffsetProvider offsetProvider) {
        this.offsetProvider = offsetProvider;
    }

    /**
     * True only when the speed exceeds the RecyclerView's fling minimum and points away from the
     * overscrolled edge: unreversed, left overscroll needs a positive speed and any other case a
     * negative one; reversed, the test keys on right instead. With left 30, speed 1500 and minimum
     * 150 it returns true.
     */
    public boolean canFlingForward(int left, int right, double velocity) {
        boolean canFling;
        if (Math.abs(velocity) > recyclerViewRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                if (right > 0) {
                    canFling = velocity < 0;
                } else {
                    canFling = velocity > 0;
                }
            } else {
                if (left > 0) {
                    canFling = velocity > 0;
                } else {
                    canFling = velocity < 0;
                }
            }
        } else {
            canFling = false;
        }
        return canFling;
    }

    /**
     * Same as the horizontal case, using the bottom bit for dy > 0 and the top bit for dy < 0, and
     * updating offsetY.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int result = super.scrollVerticallyBy(dy, recycler, state);
        if (result != dy) {
            if (((bounceEdges & 8) != 0 && (dy > 0)) ||
                    ((bounceEdges & 2) != 0 && (dy < 0))) {
                // move the children by the part the list could not scroll itself
                offsetChildrenVertical((result - dy));
                result = dy;
            }
        }
        offsetY += result;
        return result;
    }

    /**
     * Routes one event by touchMode: mode 1 feeds the gesture detector, mode 2 forwards to the
     * touched item with coordinates shifted into its space, and mode 0 waits for the finger to
     * move before choosing.
     */
    public void handleTouch(RecyclerView rv, MotionEvent e) {

        int action = e.getActionMasked();

        if (touchMode == 1) {

            gestureDetector.onTouchEvent(e);

        } else if (touchMode == 2) {

            if (touchedChild != null && touchedPosition != RecyclerView.NO_POSITION) {
                MotionEvent child = MotionEvent.obtain(e);
                child.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                touchedChild.dispatchTouchEvent(child);
            }

        } else {

            if (action == MotionEvent.ACTION_DOWN) {

                downX = e.getX();
                downY = e.getY();

                // The down goes to the item at once so it can react before the mode is known.
                if (touchedChild != null && touchedPosition != RecyclerView.NO_POSITION) {
                    MotionEvent child = MotionEvent.obtain(e);
                    child.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                    touchedChild.dispatchTouchEvent(child);
                }

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Up without enough movement is a tap: the item gets the release and later events
                // follow it.
                if (touchedChild != null && touchedPosition != RecyclerView.NO_POSITION) {
                    touchMode = 2;
                    MotionEvent child = MotionEvent.obtain(e);
                    child.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                    touchedChild.dispatchTouchEvent(child);
                }
            } else if (downY < Float.MAX_VALUE && downX < Float.MAX_VALUE) {
                // Despite their names these hold the squared offsets after the multiply; e.g. a 3,
                // 4 px move gives 9 and 16, a distance of 5.
                float xSquared = Math.abs(e.getX() - downX);
                xSquared *= xSquared;
                float ySquared = Math.abs(e.getY() - downY);
                ySquared *= ySquared;
                double totalDisp = Math.sqrt(xSquared + ySquared);

                // Below 4 dp the mode stays undecided; at a density of 2 that is 8 px, so the 5 px
                // move above changes nothing.
                if (totalDisp > DisplayUtils.dpToPx(recyclerViewRef.get().getContext(), 4.0F)) {
                    ItemTouchHandler holder = null;
                    if (rv.getAdapter() != null && rv.getAdapter() instanceof FlexibleAdapter) {
                        holder = ((FlexibleAdapter) rv.getAdapter()).getItemTouchHandler(touchedPosition);
                    }
                    touchMode = 1;
                    // The dominant axis decides: when the FlexibleAdapter's touch handler lets the
                    // item move that way, the item keeps the gesture.
                    if (holder != null && (ySquared < xSquared && holder.canMoveHorizontally(touchedPosition) || ySquared >= xSquared && holder.canMoveVertically(touchedPosition))) {
                        if (touchedChild != null && touchedPosition != RecyclerView.NO_POSITION) {
                            touchMode = 2;
                            MotionEvent child = MotionEvent.obtain(e);
                            child.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                            touchedChild.dispatchTouchEvent(child);
                        }
                    }
                    if (touchMode == 1) {
                        if (touchedChild != null && touchedPosition != RecyclerView.NO_POSITION) {
                            // The item saw the down, so it receives a cancel before the list takes
                            // over.
                            MotionEvent cancelEvent = MotionEvent.obtain(e);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            cancelEvent.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
                            touchedChild.dispatchTouchEvent(cancelEvent);
                        }
                        // The detector never saw the down; a synthetic down at the recorded point
                        // lets its first scroll distance cover the whole move so far.
                        MotionEvent downEvent = MotionEvent.obtain(e);
                        downEvent.setAction(MotionEvent.ACTION_DOWN);
                        downEvent.setLocation(downX, downY);
                        gestureDetector.onTouchEvent(downEvent);
                        gestureDetector.onTouchEvent(e);
                    }
                }
            }
        }
    }

    /**
     * The vertical form of canFlingForward: unreversed, top overscroll needs a positive speed and
     * any other case a negative one; reversed, bottom is tested instead.
     */
    public boolean canFlingBackward(int top, int bottom, double velocity) {
        boolean canFling;
        if (Math.abs(velocity) > recyclerViewRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                if (bottom > 0) {
                    canFling = velocity < 0;
                } else {
                    canFling = velocity > 0;
                }
            } else {
                if (top > 0) {
                    canFling = velocity > 0;
                } else {
                    canFling = velocity < 0;
                }
            }
        } else {
            canFling = false;
        }
        return canFling;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onPositionChanged(int xPosition, int yPosition) {
        // The spring reports the overscroll the list should have; scrolling by the difference
        // brings the real overscroll to it: top 40 and position 25 scrolls by 15, leaving 25.
        if (isBouncing) {
            int left = getOverscroll(1);
            int top = getOverscroll(2);
            int right = getOverscroll(4);
            int bottom = getOverscroll(8);

            if (getOrientation() == GridLayoutManager.HORIZONTAL) {
                int xd = 0;
                if (horizontalDirection == 1 && left > 0) {
                    xd = left - xPosition;
                } else if (horizontalDirection == 4 && right > 0) {
                    // For the far edge the sign flips: right 40 and position 25 gives -15,
                    // reducing the right overscroll to 25.
                    xd = xPosition - right;
                }
                if (xd != 0) {
                    recyclerViewRef.get().scrollBy(xd, 0);
                }
            } else {
                int yd = 0;
                // Each branch also requires the recorded edge to be overscrolled, so once it
                // reaches 0 the spring no longer moves the list.
                if (verticalDirection == 2 && top > 0) {
                    yd = top - yPosition;
                } else if (verticalDirection == 8 && bottom > 0) {
                    yd = yPosition - bottom;
                }
                if (yd != 0) {
                    recyclerViewRef.get().scrollBy(0, yd);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        scrollState = state;
        // Every non-idle state reaches the listeners, but idle only when no bounce is running.
        if ((state == RecyclerView.SCROLL_STATE_IDLE && !isBouncing) || state != RecyclerView.SCROLL_STATE_IDLE) {
            if (stateListeners != null && stateListeners.size() > 0) {
                for (ScrollStateListener listener : stateListeners) {
                    listener.onScrollStateChanged(state);
                }
            }
        }
    }

    /**
     * Pixels the content is pulled past the given edge: 1 left, 2 top, 4 right, 8 bottom.
     */
    public int getOverscroll(int direction) {
        // Returns 0 for an edge that is not passed and for any value other than 1, 2, 4 or 8; with
        // a top bound of 0 and offsetY -30, direction 2 gives 30.
        int pixels = 0;
        if (direction == 1 && edgeOffsets[0] > offsetX) {
            pixels = edgeOffsets[0] - offsetX;
        } else if (direction == 4 && offsetX > edgeOffsets[2]) {
            pixels = offsetX - edgeOffsets[2];
        } else if (direction == 2 && edgeOffsets[1] > offsetY) {
            pixels = edgeOffsets[1] - offsetY;
        } else if (direction == 8 && offsetY > edgeOffsets[3]) {
            pixels = offsetY - edgeOffsets[3];
        }
        return pixels;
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
        // Goes through setScrollState, so the RecyclerView and this manager both see idle;
        // listeners hear it only if isBouncing is false at that point.
        setScrollState(RecyclerView.SCROLL_STATE_IDLE);
    }

}
