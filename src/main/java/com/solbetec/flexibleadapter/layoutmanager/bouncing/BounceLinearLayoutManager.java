/*
 * Extends LinearLayoutManager so the list can be dragged and flung past its content edges and then
 * springs back. A touch listener claims every gesture and sends it either to a GestureDetector,
 * which scrolls (damped while overscrolled) and flings, or to the item under the finger, so taps
 * and item drags still work. Scrolling keeps totalScrollX/totalScrollY, and overscroll per edge is
 * how far that total lies outside the bounds from setBounds. On release a BounceSpringAnimator
 * runs, and onPositionChanged scrolls so the overscroll follows the spring. Optional per-edge
 * thresholds report states 0 to 3 to an IndexListener, and an edge released past its threshold
 * stays open by that threshold until releaseBounce.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.touch.ItemTouchHandler;
import com.solbetec.flexibleadapter.layoutmanager.ScrollStateListener;
import com.solbetec.flexibleadapter.layoutmanager.ScrollableLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.PositionSmoothScroller;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.callback.IndexListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BounceLinearLayoutManager extends LinearLayoutManager implements BounceHost,
        BounceSpringAnimator.BounceListener, ScrollableLayoutManager {
    /**
     * Spring driver; its animateTo starts a bounce, cancelSprings stops one, and it reports back
     * through onPositionChanged and onSettled.
     */
    private BounceSpringAnimator bounceHelper = null;
    /**
     * Time of the last scroll event or touch down in elapsedRealtime milliseconds, or -1 before
     * any; computeVelocity measures from it, and settleBounce and releaseBounce use it to judge
     * whether flingVelocity is stale.
     */
    private long lastEventTime = -1;
    /**
     * Signed scroll speed in pixels per second along the layout axis; positive means moving toward
     * the end of the content.
     */
    private double flingVelocity = 0;

    private boolean isBouncing = false;
    private boolean isTouching = false;
    /**
     * Edge bit (1 or 4) whose overscroll the running spring controls, or NO_ID when no horizontal
     * spring is running; verticalEdge does the same with 2 or 8.
     */
    private int horizontalEdge = View.NO_ID;
    private int verticalEdge = View.NO_ID;
    /**
     * Sum of all scroll amounts this manager reported as consumed, overscroll included;
     * onLayoutCompleted may replace it with the value from the OffsetProvider.
     */
    private int totalScrollX = 0, totalScrollY = 0;
    /**
     * Scroll bounds in the order left, top, right, bottom: a total below the left or top bound, or
     * above the right or bottom bound, counts as overscroll. settleBounce shifts them by a
     * threshold to hold an edge open, and releaseBounce shifts them back.
     */
    private int[] overscrollOffsets = new int[]{0, 0, 0, 0};
    private List<ScrollStateListener> listeners;

    /**
     * Float.MAX_VALUE means no touch-down point is recorded, which keeps the move branch of
     * handleTouch inactive.
     */
    private float touchDownX = Float.MAX_VALUE, touchDownY = Float.MAX_VALUE;
    private int touchMode = 0;  // 0 undecided, 1 gesture detector, 2 pressed child
    private View pressedChild = null;
    /**
     * Adapter position of pressedChild, or NO_POSITION; events are forwarded to the child only
     * when both are set.
     */
    private int pressedPosition = -1;
    /**
     * Last state passed to onScrollStateChanged; a touch down while this is not idle goes straight
     * to the gesture detector, so the touch catches the running scroll instead of pressing an
     * item.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    // edge bits: 1 left, 2 top, 4 right, 8 bottom
    private int bounceDirections = 15;
    /**
     * Held weakly so the manager does not keep the RecyclerView alive; every use calls get() with
     * no null check, so the view must still exist while events arrive.
     */
    private final WeakReference<RecyclerView> recyclerViewRef;
    private GestureDetector gestureDetector = null;
    /**
     * One scroller reused by every smoothScrollToPosition call, with a new target position each
     * time.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * When set, supplies the real scroll offset after each layout, and Integer.MIN_VALUE means it
     * has none.
     */
    private OffsetProvider bounceListener = null;
    /**
     * Receives (edge bit, state, overscroll in px) whenever an edge's bounce state changes or is
     * refreshed.
     */
    private IndexListener bounceCallback = null;
    /**
     * Per-edge threshold in pixels, left, top, right, bottom; 0 turns off state reporting and
     * hold-open for that edge.
     */
    private int[] bounceThresholds = new int[]{0, 0, 0, 0};
    // states: 0 idle, 1 within threshold, 2 past threshold, 3 released past threshold
    private int[] bounceStates = new int[]{0, 0, 0, 0};

    /**
     * Attaches itself to rv as its layout manager and registers the scroll and touch listeners, so
     * creating the object is enough to enable bouncing. rv must already have a context.
     */
    public BounceLinearLayoutManager(int orientation, boolean reverseLayout, RecyclerView rv) {
        super(rv.getContext(), orientation, reverseLayout);
        recyclerViewRef = new WeakReference<>(rv);
        bounceHelper = new BounceSpringAnimator(this);
        smoothScroller = new PositionSmoothScroller(rv.getContext());
        totalScrollX = 0;
        totalScrollY = 0;
        setBounds(0, 0, 0, 0);
        // Done before the listeners are attached so the RecyclerView already scrolls through this
        // manager when the first events arrive.
        rv.setLayoutManager(this);

        // Must come before attachTouchListener, because the touch listener feeds events to
        // gestureDetector.
        initGestureDetector();
        attachScrollListener();
        attachTouchListener();
    }

    public BounceLinearLayoutManager(RecyclerView rv) {
        this(VERTICAL, false, rv);
    }

    /**
     * After every scroll, measures velocity, updates the per-edge bounce states, and, if the
     * finger is up, either ends the bounce or starts a spring when a fling has run into
     * overscroll.
     */
    private void attachScrollListener() {
        recyclerViewRef.get().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int leftOffset = getOverscroll(1);
                int topOffset = getOverscroll(2);
                int rightOffset = getOverscroll(4);
                int bottomOffset = getOverscroll(8);

                // Called on every scroll so flingVelocity always reflects the latest movement,
                // including scrolls driven by a fling or by the spring.
                computeVelocity(dx, dy);

                // Each edge block below skips an edge that has no threshold, is not enabled in
                // bounceDirections, or is held open (state 3). Example with a top threshold of
                // 100: overscroll 40 gives state 1, 130 gives state 2, and returning to 0 reports
                // state 0 once.
                if (bounceCallback != null) {
                    if (bounceThresholds[0] > 0 && (bounceDirections & 1) != 0 && bounceStates[0] != 3) {
                        if (leftOffset > 0) {
                            if (leftOffset <= bounceThresholds[0]) {
                                bounceStates[0] = 1;
                                bounceCallback.onIndexChanged(1, 1, leftOffset);
                            } else {
                                bounceStates[0] = 2;
                                bounceCallback.onIndexChanged(1, 2, leftOffset);
                            }
                        } else if (bounceStates[0] != 0){
                            bounceStates[0] = 0;
                            bounceCallback.onIndexChanged(1, 0, 0);
                        }
                    }

                    if (bounceThresholds[1] > 0 && (bounceDirections & 2) != 0 && bounceStates[1] != 3) {
                        if (topOffset > 0) {
                            if (topOffset <= bounceThresholds[1]) {
                                bounceStates[1] = 1;
                                bounceCallback.onIndexChanged(2, 1, topOffset);
                            } else {
                                bounceStates[1] = 2;
                                bounceCallback.onIndexChanged(2, 2, topOffset);
                            }
                        } else if (bounceStates[1] != 0){
                            bounceStates[1] = 0;
                            bounceCallback.onIndexChanged(2, 0, 0);
                        }
                    }

                    if (bounceThresholds[2] > 0  && (bounceDirections & 4) != 0 && bounceStates[2] != 3) {
                        if (rightOffset > 0) {
                            if (rightOffset <= bounceThresholds[2]) {
                                bounceStates[2] = 1;
                                bounceCallback.onIndexChanged(4, 1, rightOffset);
                            } else {
                                bounceStates[2] = 2;
                                bounceCallback.onIndexChanged(4, 2, rightOffset);
                            }
                        } else if (bounceStates[2] != 0){
                            bounceStates[2] = 0;
                            bounceCallback.onIndexChanged(4, 0, 0);
                        }
                    }

                    if (bounceThresholds[3] > 0 && (bounceDirections & 8) != 0 && bounceStates[3] != 3) {
                        if (bottomOffset > 0) {
                            if (bottomOffset <= bounceThresholds[3]) {
                                bounceStates[3] = 1;
                                bounceCallback.onIndexChanged(8, 1, bottomOffset);
                            } else {
                                bounceStates[3] = 2;
                                bounceCallback.onIndexChanged(8, 2, bottomOffset);
                            }
                        } else if (bounceStates[3] != 0){
                            bounceStates[3] = 0;
                            bounceCallback.onIndexChanged(8, 0, 0);
                        }
                    }
                }

                // While the finger is down the touch code owns the position; springs only start
                // from scroll events after release, such as a fling running into an edge.
                if (!isTouching) {
                    // Back inside the bounds: stop any spring and clear its edges.
                    if (leftOffset == 0 && topOffset == 0 && rightOffset == 0 && bottomOffset == 0) {
                        resetBounce();
                    } else if (!isBouncing) {
                        // canBounce is true when the motion already heads back inside at fling
                        // speed; only when it is false, meaning the motion is slow or heading
                        // further out, does a spring start, carrying the current speed.
                        boolean overflow = getOrientation() == HORIZONTAL ?
                                !canBounceHorizontal(leftOffset, rightOffset, flingVelocity) :
                                !canBounceVertical(topOffset, bottomOffset, flingVelocity);

                        if (overflow) {
                            double vx = getOrientation() == VERTICAL ? 0 : flingVelocity;
                            double vy = getOrientation() == VERTICAL ? flingVelocity : 0;
                            startBounce(leftOffset, topOffset, rightOffset, bottomOffset,
                                    Math.abs(vx), Math.abs(vy));
                        }
                    }
                }
            }
        });
    }

    private void attachTouchListener() {
        // Claims every gesture and routes its events by touchMode: 0 means not yet decided (events
        // go to the pressed item), 1 means the gesture detector, 2 means the pressed item only.
        recyclerViewRef.get().addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A touch during a scroll or fling always goes to the gesture detector;
                    // otherwise a touch on an item with an adapter position waits to see how the
                    // finger moves.
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE)
                        touchMode = 1;
                    else {
                        findPressedChild(recyclerView, motionEvent);
                        if (pressedChild != null && pressedPosition != RecyclerView.NO_POSITION)
                            touchMode = 0;
                        else
                            touchMode = 1;
                    }

                    // Restarts the velocity clock, ends any spring and stops any fling, so the
                    // finger takes over from a stationary list and the state reads dragging.
                    lastEventTime = SystemClock.elapsedRealtime();
                    resetBounce();
                    recyclerViewRef.get().stopScroll();
                    isTouching = true;
                    dispatchBounceState(RecyclerView.SCROLL_STATE_DRAGGING);
                }

                // The down event also passes through handleTouch, so the item or the detector sees
                // the start of the gesture.
                handleTouch(recyclerView, motionEvent);

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    settleBounce();

                // Returning true makes RecyclerView send the rest of the gesture to onTouchEvent
                // below instead of to its children or its own scrolling.
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Same routing and release handling as in onInterceptTouchEvent, for every event
                // after the down.
                handleTouch(recyclerView, motionEvent);
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    settleBounce();
            }
        });
    }

    /**
     * Builds the detector used in touchMode 1, which turns drags into scrollBy calls and flings
     * into posted RecyclerView.fling calls.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(recyclerViewRef.get().getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
                        int leftOffset = getOverscroll(1);
                        int topOffset = getOverscroll(2);
                        int rightOffset = getOverscroll(4);
                        int bottomOffset = getOverscroll(8);

                        // With no overscroll a fling always runs; when overscrolled it runs only
                        // if the measured scroll speed already heads back inside, otherwise
                        // nothing starts here and settleBounce, called for the same up event,
                        // springs the list back.
                        boolean overflow = leftOffset > 0 || topOffset > 0 || rightOffset > 0 || bottomOffset > 0;
                        if (!overflow) {
                            dispatchBounceState(RecyclerView.SCROLL_STATE_SETTLING);
                            // The detector's velocity has the opposite sign to
                            // RecyclerView.fling's, hence the negation; posting runs the fling
                            // after the current up event, settleBounce included, has been handled.
                            recyclerViewRef.get().post(new FlingRunnable((int) -velocityX, (int) -velocityY));
                        } else {
                            boolean canBounce = getOrientation() == HORIZONTAL ?
                                    canBounceHorizontal(leftOffset, rightOffset, flingVelocity) :
                                    canBounceVertical(topOffset, bottomOffset, flingVelocity);
                            if (canBounce) {
                                // Cancels the spring so it does not fight the fling that is posted
                                // next.
                                resetBounce();  // reset at once
                                dispatchBounceState(RecyclerView.SCROLL_STATE_SETTLING);
                                recyclerViewRef.get().post(new FlingRunnable((int) -velocityX, (int) -velocityY));
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent start, MotionEvent finish, float distanceX, float distanceY) {
                        int leftOffset = getOverscroll(1);
                        int topOffset = getOverscroll(2);
                        int rightOffset = getOverscroll(4);
                        int bottomOffset = getOverscroll(8);

                        // When overscrolled, drags are damped more the farther the list is past
                        // the edge. The overscroll of the leading edge (far edge if reversed) is
                        // used first.
                        if (leftOffset > 0 || topOffset > 0 || rightOffset > 0 || bottomOffset > 0) {
                            double divider;
                            if (getOrientation() == HORIZONTAL) {
                                int overscroll;
                                if (isReversed())
                                    overscroll = rightOffset > 0 ? rightOffset : leftOffset;
                                else
                                    overscroll = leftOffset > 0 ? leftOffset : rightOffset;

                                // Example: width 1000 and overscroll 200 give (1 - 0.2) * 0.45 =
                                // 0.36, so a 10 px drag scrolls 3 px after the int cast.
                                divider = (1 - (double)overscroll / recyclerViewRef.get().getWidth()) * 0.45;
                            } else {
                                int overscroll;
                                if (isReversed())
                                    overscroll = bottomOffset > 0 ? bottomOffset : topOffset;
                                else
                                    overscroll = topOffset > 0 ? topOffset : bottomOffset;

                                divider = (1 - (double)overscroll / recyclerViewRef.get().getHeight()) * 0.45;
                            }
                            recyclerViewRef.get().scrollBy(
                                    (int) (distanceX * divider),
                                    (int) (distanceY * divider));
                        } else {
                            // Inside the bounds the list follows the finger exactly.
                            recyclerViewRef.get().scrollBy((int) distanceX, (int) distanceY);
                        }
                        return true;
                    }

                    // Caps the fling at half the RecyclerView's maximum fling velocity on each
                    // axis.
                    class FlingRunnable implements Runnable {
                        private int deltaX;
                        private int deltaY;

                        public FlingRunnable(int deltaX, int deltaY) {
                            this.deltaX = deltaX;
                            this.deltaY = deltaY;
                        }

                        @Override
                        public void run() {
                            // Example: a maximum of 8000 gives a cap of 4000, so deltaY -6000
                            // becomes -4000 and 2500 stays 2500.
                            int flingVelocity = (int) (recyclerViewRef.get().getMaxFlingVelocity() * 0.5f);
                            if (Math.abs(deltaX) > flingVelocity)
                                deltaX = deltaX > 0 ? flingVelocity : -flingVelocity;
                            if (Math.abs(deltaY) > flingVelocity)
                                deltaY = deltaY > 0 ? flingVelocity : -flingVelocity;
                            recyclerViewRef.get().fling(deltaX, deltaY);
                        }
                    }
                });
        // Disabled so that holding the finger still does not end the scrolling of a gesture.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Runs on every up or cancel: clears the touch data, holds open any edge pulled past its
     * threshold, and springs the rest of the overscroll back or reports idle.
     */
    private void settleBounce() {
        touchDownX = touchDownY = Float.MAX_VALUE;
        pressedChild = null;
        pressedPosition = RecyclerView.NO_POSITION;
        isTouching = false;

        int leftOffset = getOverscroll(1);
        int topOffset = getOverscroll(2);
        int rightOffset = getOverscroll(4);
        int bottomOffset = getOverscroll(8);

        // the measured velocity is dropped when the last scroll event is older than 500 ms
        if (SystemClock.elapsedRealtime() - lastEventTime > 500) {
            flingVelocity = 0.0;
        }

        if (bounceCallback != null) {
            // Holding open: the bound moves by the threshold so that only the excess counts as
            // overscroll. Example: top threshold 100 and overscroll 160 lower top bound by 100,
            // the spring returns 60 px and 100 px stay open until releaseBounce.
            if (bounceThresholds[0] > 0 && (bounceDirections & 1) != 0
                    && bounceStates[0] != 3
                    && leftOffset > bounceThresholds[0]) {
                bounceStates[0] = 3;
                bounceCallback.onIndexChanged(1, 3, leftOffset);
                overscrollOffsets[0] -= bounceThresholds[0];
                leftOffset = leftOffset - bounceThresholds[0];
            }
            if (bounceThresholds[1] > 0 && (bounceDirections & 2) != 0
                    && bounceStates[1] != 3
                    && topOffset > bounceThresholds[1]) {
                bounceStates[1] = 3;
                bounceCallback.onIndexChanged(2, 3, topOffset);
                overscrollOffsets[1] -= bounceThresholds[1];
                topOffset = topOffset - bounceThresholds[1];
            }
            if (bounceThresholds[2] > 0 && (bounceDirections & 4) != 0
                    && bounceStates[2] != 3
                    && rightOffset > bounceThresholds[2]) {
                bounceStates[2] = 3;
                bounceCallback.onIndexChanged(4, 3, rightOffset);
                // Right and bottom bounds are upper limits, so they are raised rather than lowered
                // to move inward.
                overscrollOffsets[2] += bounceThresholds[2];
                rightOffset = rightOffset - bounceThresholds[2];
            }
            if (bounceThresholds[3] > 0 && (bounceDirections & 8) != 0
                    && bounceStates[3] != 3
                    && bottomOffset > bounceThresholds[3]) {
                bounceStates[3] = 3;
                bounceCallback.onIndexChanged(8, 3, bottomOffset);
                overscrollOffsets[3] += bounceThresholds[3];
                bottomOffset = bottomOffset - bounceThresholds[3];
            }
        }

        // Only the overscroll left after holding open is sprung back; the velocity is applied only
        // on the layout axis.
        if (leftOffset > 0 || topOffset > 0 || rightOffset > 0 || bottomOffset > 0) {
            double vx = getOrientation() == HORIZONTAL ? flingVelocity : 0;
            double vy = getOrientation() == VERTICAL ? flingVelocity : 0;
            startBounce(leftOffset, topOffset, rightOffset, bottomOffset, Math.abs(vx), Math.abs(vy));
            dispatchBounceState(RecyclerView.SCROLL_STATE_SETTLING);
        } else {
            // With no overscroll, idle is reported only for a slow release, since a fast one is
            // followed by the fling posted from onFling.
            int threshold = recyclerViewRef.get().getMinFlingVelocity();
            if (Math.abs(flingVelocity) < threshold)
                dispatchBounceState(RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Called on touch down, when the list is back inside, and before an overscrolled fling, so a
     * spring never keeps moving the list under those events.
     */
    private void resetBounce() {
        bounceHelper.cancelSprings();
        isBouncing = false;
        horizontalEdge = View.NO_ID;
        verticalEdge = View.NO_ID;
    }

    /**
     * Equals getReverseLayout() when getOrientation() is VERTICAL or getLayoutDirection() is 1; otherwise it is the opposite of getReverseLayout().
     */
    private boolean isReversed() {
        boolean result = true;
        if (getOrientation() != VERTICAL && getLayoutDirection() != 1) {
            if (getReverseLayout()) {
                result = false;
            }
        } else {
            result = getReverseLayout();
        }
        return result;
    }

    /**
     * Speed along the layout axis as pixels per second. Example: dy 20 with 16 ms since the last
     * event gives 20 / 16 * 1000 = 1250. The Math.max avoids dividing by zero when two events
     * share a millisecond, and a gap over 500 ms gives 0.
     */
    private double computeVelocity(int dx, int dy) {
        long now = SystemClock.elapsedRealtime();
        long dtMs = now - lastEventTime;

        if (dtMs <= 500) {
            double dx2dy = getOrientation() != VERTICAL ? dx : dy;
            flingVelocity = dx2dy / (double)Math.max(dtMs, 1);
            flingVelocity *= 1000;
        } else {
            flingVelocity = 0.0;
        }
        // Updated on every call, so the next call measures only the time since this event.
        lastEventTime = now;

        return flingVelocity;
    }

    /**
     * Only one edge per axis springs. The overscroll goes to animateTo as the first value for getOrientation()
     * HORIZONTAL and the second otherwise; horizontalEdge or verticalEdge records its side for
     * onPositionChanged.
     */
    private void startBounce(int leftOffset, int topOffset, int rightOffset, int bottomOffset,
                             double vx, double vy) {
        // Set before the spring starts so onScrolled does not start a second spring and
        // onPositionChanged applies the spring's values.
        isBouncing = true;
        // Stops any fling so only the spring moves the list.
        recyclerViewRef.get().stopScroll();

        if (getOrientation() == HORIZONTAL) {
            // A reversed layout checks the far edge first. Example, not reversed: left 0 and right
            // 50 pick edge 4 and spring from 50.
            if (isReversed()) {
                if (rightOffset > 0) {
                    horizontalEdge = 4;
                } else {
                    horizontalEdge = 1;
                    rightOffset = leftOffset;
                }
            } else {
                if (leftOffset > 0) {
                    horizontalEdge = 1;
                    rightOffset = leftOffset;
                } else {
                    horizontalEdge = 4;
                }
            }

            bounceHelper.animateTo(rightOffset, 0, 0, 0, vx, vy);
        } else {
            if (isReversed()) {
                if (bottomOffset > 0) {
                    verticalEdge = 8;
                } else {
                    verticalEdge = 2;
                    bottomOffset = topOffset;
                }
            } else {
                if (topOffset > 0) {
                    verticalEdge = 2;
                    bottomOffset = topOffset;
                } else {
                    verticalEdge = 8;
                }
            }

            bounceHelper.animateTo(0, bottomOffset, 0, 0, vx, vy);
        }
    }

    /**
     * Reports a state both to the RecyclerView's onScrollStateChanged and to this manager's
     * override, which records scrollState and tells the listeners.
     */
    private void dispatchBounceState(int state) {
        recyclerViewRef.get().onScrollStateChanged(state);
        onScrollStateChanged(state);
    }

    /**
     * Returns 0 when inside the bounds or for a direction other than 1, 2, 4 and 8. Example: top
     * bound 0 and totalScrollY -40 give top overscroll 40; right bound 500 and totalScrollX 530
     * give right overscroll 30.
     */
    public int getOverscroll(int direction) {
        int overscroll = 0;
        if (direction == 1) {
            if (overscrollOffsets[0] > totalScrollX)
                overscroll = overscrollOffsets[0] - totalScrollX;
        } else if (direction == 4) {
            if (totalScrollX > overscrollOffsets[2])
                overscroll = totalScrollX - overscrollOffsets[2];
        }  else if (direction == 2) {
            if (overscrollOffsets[1] > totalScrollY)
                overscroll = overscrollOffsets[1] - totalScrollY;
        } else if (direction == 8) {
            if (totalScrollY > overscrollOffsets[3])
                overscroll = totalScrollY - overscrollOffsets[3];
        }
        return overscroll;
    }

    /**
     * When the list cannot scroll the whole dx and that edge is enabled, the children are shifted
     * by the missing part and the full dx is reported as consumed. Example: dx 30 with only 10
     * scrollable moves the children a further 20 left, returns 30 and adds 30 to totalScrollX.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = super.scrollHorizontallyBy(dx, recycler, state);
        if (scroll != dx) {
            if (((bounceDirections & 4) != 0 && dx > 0) ||
                ((bounceDirections & 1) != 0 && dx < 0)) {
                // move the children by the part the list could not scroll itself
                offsetChildrenHorizontal(scroll + -dx);
                scroll = dx;
            }
        }
        totalScrollX += scroll;
        return scroll;
    }

    /**
     * Sets the four scroll bounds used by getOverscroll, with the same meanings as
     * overscrollOffsets.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        overscrollOffsets[0] = left;
        overscrollOffsets[1] = top;
        overscrollOffsets[2] = right;
        overscrollOffsets[3] = bottom;
    }

    /**
     * A new layout ends any spring and scrolls away all overscroll at once, so the list never
     * stays past an edge after relayout.
     */
    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        bounceHelper.cancelSprings();  /* cancel while bounce back or bouncing */

        // Only the axis of the layout's orientation is synced from the provider.
        if (bounceListener != null) {
            if (getOrientation() == HORIZONTAL) {
                int offsetX = bounceListener.getHorizontalOffset();
                if (offsetX > Integer.MIN_VALUE)
                    totalScrollX = offsetX;
            } else {
                int offsetY = bounceListener.getVerticalOffset();
                if (offsetY > Integer.MIN_VALUE)
                    totalScrollY = offsetY;
            }
        }

        int leftOffset = getOverscroll(1);
        int topOffset = getOverscroll(2);
        int rightOffset = getOverscroll(4);
        int bottomOffset = getOverscroll(8);

        // scrollBy toward the inside removes the overscroll. Example: left overscroll 25 scrolls
        // by +25, bringing totalScrollX back to the left bound.
        if (leftOffset > 0)
            recyclerViewRef.get().scrollBy(leftOffset, 0);
        else if (rightOffset > 0)
            recyclerViewRef.get().scrollBy(-rightOffset, 0);

        if (topOffset > 0)
            recyclerViewRef.get().scrollBy(0, topOffset);
        else if (bottomOffset > 0)
            recyclerViewRef.get().scrollBy(0, -bottomOffset);
    }

    /**
     * Ignores recyclerView and state and drives the shared PositionSmoothScroller to the position.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Picks the first child whose bounds contain the event point, in RecyclerView coordinates. If
     * none does, pressedPosition keeps its old value, but callers check pressedChild first.
     */
    public void findPressedChild(RecyclerView recyclerView, MotionEvent pressedEvent) {
        pressedChild = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null)
                continue;
            if (pressedEvent.getX() >= child.getLeft() &&
                    pressedEvent.getX() <= child.getRight() &&
                    pressedEvent.getY() >= child.getTop() &&
                    pressedEvent.getY() <= child.getBottom()) {
                pressedChild = child;
                break;
            }
        }
        if (pressedChild != null)
            pressedPosition = recyclerView.getChildAdapterPosition(pressedChild);
    }

    /**
     * Stores the provider whose offsets onLayoutCompleted copies into totalScrollX or
     * totalScrollY.
     */
    public void setBounceListener(OffsetProvider listener) {
        bounceListener = listener;
    }

    /**
     * Thresholds are in pixels in the order left, top, right, bottom; 0 turns off reporting and
     * hold-open for that edge. The listener receives the edge bit, state 0 to 3 and the
     * overscroll.
     */
    public void setBounceCallback(IndexListener listener, int leftThreshold,
                                  int topThreshold, int rightThreshold, int bottomThreshold) {
        bounceCallback = listener;
        bounceThresholds[0] = leftThreshold;
        bounceThresholds[1] = topThreshold;
        bounceThresholds[2] = rightThreshold;
        bounceThresholds[3] = bottomThreshold;
    }

    /**
     * True only when |rawVelocity| is above the minimum fling velocity and its sign reduces the
     * overscroll: positive for left overscroll, negative for right. getReverseLayout() only changes which edge is
     * checked first.
     */
    public boolean canBounceHorizontal(int leftOffset, int rightOffset, double rawVelocity) {
        boolean canBounce;
        if (Math.abs(rawVelocity) > recyclerViewRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                if (rightOffset > 0)
                    canBounce = rawVelocity < 0;
                else
                    canBounce = rawVelocity > 0;
            } else {
                    if (leftOffset > 0)
                        canBounce = rawVelocity > 0;
                    else
                        canBounce = rawVelocity < 0;
            }
        } else {
            canBounce = false;
        }
        return canBounce;
    }

    /**
     * Reports one span; the VERTICAL constant equals 1.
     */
    @Override
    public int getSpanCount() {
        return VERTICAL;
    }

    /**
     * Same as scrollHorizontallyBy on the vertical axis. Example: dy -50 with only -20 scrollable
     * shifts the children 30 px down, returns -50 and lowers totalScrollY by 50, so the top
     * overscroll grows by 30.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = super.scrollVerticallyBy(dy, recycler, state);
        if (scroll != dy) {
            if (((bounceDirections & 8) != 0 && dy > 0) ||
                    ((bounceDirections & 2) != 0 && dy < 0)) {
                // move the children by the part the list could not scroll itself
                offsetChildrenVertical(scroll + -dy);
                scroll = dy;
            }
        }
        totalScrollY += scroll;
        return scroll;
    }

    /**
     * In mode 0 the pressed item gets down and up as they are. Once the finger moves over 4 dp,
     * the gesture becomes an item drag (mode 2) if the adapter's ItemTouchHandler allows moving
     * the item along the larger movement, and otherwise a list scroll (mode 1).
     */
    public void handleTouch(RecyclerView recyclerView, MotionEvent event) {
        int action = event.getActionMasked();

        if (touchMode == 1) {
            gestureDetector.onTouchEvent(event);
        } else if (touchMode == 2) {
            if (pressedChild != null && pressedPosition != RecyclerView.NO_POSITION) {
                MotionEvent clone = MotionEvent.obtain(event);
                clone.offsetLocation(-pressedChild.getLeft(), -pressedChild.getTop());
                pressedChild.dispatchTouchEvent(clone);
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Saved so a move can be measured from it and replayed to the gesture detector as the
            // start of a scroll.
            touchDownX = event.getX();
            touchDownY = event.getY();
            if (pressedChild != null && pressedPosition != RecyclerView.NO_POSITION) {
                MotionEvent clone = MotionEvent.obtain(event);
                clone.offsetLocation(-pressedChild.getLeft(), -pressedChild.getTop());
                pressedChild.dispatchTouchEvent(clone);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (pressedChild != null && pressedPosition != RecyclerView.NO_POSITION) {
                // A tap that never left the slop ends on the item, so the item sees a full down
                // and up.
                touchMode = 2;
                MotionEvent clone = MotionEvent.obtain(event);
                clone.offsetLocation(-pressedChild.getLeft(), -pressedChild.getTop());
                pressedChild.dispatchTouchEvent(clone);
            }

        } else if (touchDownY < Float.MAX_VALUE && touchDownX < Float.MAX_VALUE) {
            float dx = Math.abs(event.getX() - touchDownX);
            float dy = Math.abs(event.getY() - touchDownY);
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Example: dx 3 and dy 4 give a distance of 5 px, which passes the check only while 4
            // dp is less than 5 px.
            if (distance > DisplayUtils.dpToPx(recyclerViewRef.get().getContext(), 4.0F)) {
                ItemTouchHandler itemTouchHandler = null;
                if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof FlexibleAdapter) {
                    FlexibleAdapter adapter = (FlexibleAdapter) recyclerView.getAdapter();
                    itemTouchHandler = adapter.getItemTouchHandler(pressedPosition);
                }

                touchMode = 1;     // default is the gesture detector
                if (itemTouchHandler != null) {
                    // A mostly horizontal move needs canMoveHorizontally, any other
                    // canMoveVertically; a tie counts as vertical.
                    boolean enableMoveItem = (dy < dx && itemTouchHandler.canMoveHorizontally(pressedPosition)) ||
                            (dy >= dx && itemTouchHandler.canMoveVertically(pressedPosition));

                    if (enableMoveItem && pressedChild != null && pressedPosition != RecyclerView.NO_POSITION) {
                        touchMode = 2;
                        MotionEvent clone = MotionEvent.obtain(event);
                        clone.offsetLocation(-pressedChild.getLeft(), -pressedChild.getTop());
                        pressedChild.dispatchTouchEvent(clone);
                    }
                }
                // Switching to scrolling cancels the item's press, then replays a down at the
                // touch-down point to the detector, so the first scroll distance is measured from
                // where the finger landed.
                if (touchMode == 1) {
                    if (pressedChild != null && pressedPosition != RecyclerView.NO_POSITION) {
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        cancelEvent.offsetLocation(-pressedChild.getLeft(), -pressedChild.getTop());
                        pressedChild.dispatchTouchEvent(cancelEvent);
                    }

                    MotionEvent downEvent = MotionEvent.obtain(event);
                    downEvent.setAction(MotionEvent.ACTION_DOWN);
                    downEvent.setLocation(touchDownX, touchDownY);
                    gestureDetector.onTouchEvent(downEvent);
                    gestureDetector.onTouchEvent(event);
                }
            }
        }
    }

    /**
     * Same rule as canBounceHorizontal for top and bottom: positive velocity (scrolling toward the
     * end) counts as heading back for top overscroll, negative for bottom. Example: minimum fling
     * velocity 50, velocity 800 and top overscroll 30 give true.
     */
    public boolean canBounceVertical(int topOffset, int bottomOffset, double rawVelocity) {
        boolean canBounce;
        if (Math.abs(rawVelocity) > recyclerViewRef.get().getMinFlingVelocity()) {
            if (getReverseLayout()) {
                if (bottomOffset > 0)
                    canBounce = rawVelocity < 0;
                else
                    canBounce = rawVelocity > 0;
            } else {
                if (topOffset > 0)
                    canBounce = rawVelocity > 0;
                else
                    canBounce = rawVelocity < 0;
            }
        } else {
            canBounce = false;
        }
        return canBounce;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean canScrollHorizontally() {
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically();
    }

    /**
     * Spring step: x or y is the overscroll the sprung edge should have now, and scrolling by the
     * difference makes the real overscroll equal it. Example: left overscroll 80 and x 60 give
     * scrollBy(20), leaving 60; right overscroll 80 and x 60 give scrollBy(-20).
     */
    @Override
    public void onPositionChanged(int x, int y) {
        if (isBouncing) {
            int leftOffset = getOverscroll(1);
            int topOffset = getOverscroll(2);
            int rightOffset = getOverscroll(4);
            int bottomOffset = getOverscroll(8);

            if (getOrientation() == HORIZONTAL) {
                int dx = 0;
                // Nothing moves once the sprung edge has no overscroll left, even if the spring is
                // still running.
                if (horizontalEdge == 1 && leftOffset > 0)
                    dx = leftOffset - x;
                else if (horizontalEdge == 4 && rightOffset > 0)
                    dx = x - rightOffset;
                if (dx != 0)
                    recyclerViewRef.get().scrollBy(dx, 0);
            } else {
                int dy = 0;
                if (verticalEdge == 2 && topOffset > 0)
                    dy = topOffset - y;
                else if (verticalEdge == 8 && bottomOffset > 0)
                    dy = y - bottomOffset;
                if (dy != 0)
                    recyclerViewRef.get().scrollBy(0, dy);
            }
        }
    }

    /**
     * Records the state for touch routing and forwards it to the listeners, except that idle is
     * held back while isBouncing is set.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        scrollState = state;

        if ((state == RecyclerView.SCROLL_STATE_IDLE && !isBouncing) ||
                state != RecyclerView.SCROLL_STATE_IDLE) {
            if (listeners != null && listeners.size() > 0) {
                for (ScrollStateListener listener : listeners)
                    listener.onScrollStateChanged(state);
            }
        }
    }

    /**
     * Directions 1, 2 and 4 map to their edges; any other value reads the bottom edge.
     */
    public int getBounceState(int direction) {
        int bounceState;
        if(direction == 1) {
            bounceState = bounceStates[0];
        } else if (direction == 2) {
            bounceState = bounceStates[1];
        } else if (direction == 4) {
            bounceState = bounceStates[2];
        } else {
            bounceState = bounceStates[3];
        }
        return bounceState;
    }

    /**
     * Lets a held-open edge (state 3) go: the bound moves back by the threshold and the whole
     * overscroll springs back. Example: top threshold 100 held with 100 px open restores the top
     * bound, making the overscroll 100, which then springs back to 0.
     */
    public void releaseBounce(final int direction) {
        // Uses the last measured speed only if it is at most 500 ms old, as settleBounce does.
        if (SystemClock.elapsedRealtime() - lastEventTime > 500) {
            flingVelocity = 0.0;
        }
        double vx = getOrientation() == HORIZONTAL ? flingVelocity : 0;
        double vy = getOrientation() == VERTICAL ? flingVelocity : 0;
        if(direction == 1) {
            if(bounceStates[0] == 3) {
                overscrollOffsets[0] += bounceThresholds[0];
                int offset = getOverscroll(direction);
                if(offset > 0)
                    startBounce(offset, 0, 0, 0, Math.abs(vx), Math.abs(vy));
            }
        } else if(direction == 2) {
            if(bounceStates[1] == 3) {
                overscrollOffsets[1] += bounceThresholds[1];
                int offset = getOverscroll(direction);
                if(offset > 0)
                    startBounce(0, offset, 0, 0, Math.abs(vx), Math.abs(vy));
            }
        } else if(direction == 4) {
            if(bounceStates[2] == 3) {
                // Right and bottom bounds were raised when held open, so they are lowered here.
                overscrollOffsets[2] -= bounceThresholds[2];
                int offset = getOverscroll(direction);
                if(offset > 0)
                    startBounce(0, 0, offset, 0, Math.abs(vx), Math.abs(vy));
            }
        } else {
            if(bounceStates[3] == 3) {
                overscrollOffsets[3] -= bounceThresholds[3];
                int offset = getOverscroll(direction);
                if(offset > 0)
                    startBounce(0, 0, 0, offset, Math.abs(vx), Math.abs(vy));
            }
        }

        // report the new state once the bounce has moved the list
        recyclerViewRef.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 2, 4 and 8 map to indices 1 to 3 and any other direction to 0.
                int index = 0;
                if(direction == 2) {
                    index = 1;
                } else if(direction == 4) {
                    index = 2;
                } else if(direction == 8) {
                    index = 3;
                }
                // After 200 ms the state is recomputed from the overscroll then, so the callback
                // gets the edge's state once the spring has started to move it.
                int offset = getOverscroll(direction);
                if(offset > 0) {
                    if (offset <= bounceThresholds[index]) {
                        bounceStates[index] = 1;
                    } else {
                        bounceStates[index] = 2;
                    }
                } else {
                    bounceStates[index] = 0;
                }
                if (bounceCallback != null) {
                    bounceCallback.onIndexChanged(direction, bounceStates[index], offset);
                }
            }
        }, 200);
    }

    /**
     * Total scroll distance along x, overscroll included; getOffsetY is the same for y.
     */
    @Override
    public int getOffsetX() {
        return totalScrollX;
    }

    @Override
    public int getOffsetY() {
        return totalScrollY;
    }

    @Override
    public void onSettled() {
        dispatchBounceState(RecyclerView.SCROLL_STATE_IDLE);
        isBouncing = false;
    }
}
