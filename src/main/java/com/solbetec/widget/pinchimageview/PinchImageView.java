package com.solbetec.widget.pinchimageview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An image view the user zooms (pinch, double tap) and pans (drag, fling).
 *
 * The image is first fitted into the view (FIT_CENTER); the user's zoom and pan are an "outer"
 * matrix applied on top of that, so the identity matrix shows the image fitted. A "mask" rect,
 * when set, clips what is drawn. Both can be set or animated (animateMatrix, animateRect), which
 * the galleries use to grow a page out of its thumbnail and back. Their arguments are in screen
 * coordinates, like the rects taken with getLocationOnScreen.
 *
 * Touches are handled as a nested-scrolling child: a drag first offers its scroll to the parent
 * (a DiscreteScrollView pages with it), pans the zoomed image with the rest, and hands what the
 * image cannot take back to the parent; a fling the image cannot follow goes to the parent too.
 * Events may come from the view itself or be forwarded by the parent; positions are taken from
 * the screen coordinates of the event, so both work. setZoomEnabled(false) turns all of this
 * off.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final long DOUBLE_TAP_DURATION = 250;

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;

    private final Matrix outerMatrix = new Matrix();
    /**
     * Clip rect in view coordinates; null draws everything.
     */
    private RectF mask;
    private boolean zoomEnabled = true;

    private ValueAnimator matrixAnimator;
    private ValueAnimator maskAnimator;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private int mode = MODE_NONE;
    private boolean dragging;
    /**
     * Last position of the drag, in screen coordinates.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private float pinchStartDistance;
    private final Matrix pinchStartMatrix = new Matrix();
    /**
     * Midpoint of the two fingers when the pinch started, in view coordinates.
     */
    private float pinchFocusX;
    private float pinchFocusY;
    private int lastFlingX;
    private int lastFlingY;

    private final int[] location = new int[2];
    private final int[] consumed = new int[2];
    private final RectF rect = new RectF();
    private final float[] values = new float[9];

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                getLocationOnScreen(location);
                zoomByDoubleTap(e.getX() - location[0], e.getY() - location[1]);
                return true;
            }
        });
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Sets (duration 0) or animates the outer matrix to matrix, given in screen coordinates. The
     * identity matrix shows the image fitted into the view.
     */
    public void animateMatrix(Matrix matrix, long duration) {
        getLocationOnScreen(location);
        Matrix target = new Matrix();
        target.setTranslate(location[0], location[1]);
        target.postConcat(matrix);
        target.postTranslate(-location[0], -location[1]);
        animateOuterMatrix(target, duration);
    }

    /**
     * Sets (duration 0) or animates the mask to rect, given in screen coordinates. Only what lies
     * inside the mask is drawn.
     */
    public void animateRect(RectF rect, long duration) {
        getLocationOnScreen(location);
        final RectF target = new RectF(rect);
        target.offset(-location[0], -location[1]);
        if (maskAnimator != null) {
            maskAnimator.cancel();
            maskAnimator = null;
        }
        if (duration <= 0) {
            mask = target;
            invalidate();
            return;
        }
        final RectF start = mask != null ? new RectF(mask) : new RectF(0, 0, getWidth(), getHeight());
        mask = new RectF(start);
        maskAnimator = ValueAnimator.ofFloat(0f, 1f);
        maskAnimator.setDuration(duration);
        maskAnimator.setInterpolator(new DecelerateInterpolator());
        maskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                mask.set(start.left + (target.left - start.left) * f,
                        start.top + (target.top - start.top) * f,
                        start.right + (target.right - start.right) * f,
                        start.bottom + (target.bottom - start.bottom) * f);
                invalidate();
            }
        });
        maskAnimator.start();
    }

    /**
     * Moves the outer matrix (view coordinates) to target, value by value.
     */
    private void animateOuterMatrix(Matrix target, long duration) {
        if (matrixAnimator != null) {
            matrixAnimator.cancel();
            matrixAnimator = null;
        }
        scroller.forceFinished(true);
        if (duration <= 0) {
            outerMatrix.set(target);
            invalidate();
            return;
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] current = new float[9];
        outerMatrix.getValues(from);
        target.getValues(to);
        matrixAnimator = ValueAnimator.ofFloat(0f, 1f);
        matrixAnimator.setDuration(duration);
        matrixAnimator.setInterpolator(new DecelerateInterpolator());
        matrixAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    current[i] = from[i] + (to[i] - from[i]) * f;
                }
                outerMatrix.setValues(current);
                invalidate();
            }
        });
        matrixAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        if (mask != null) {
            canvas.clipRect(mask);
        }
        canvas.concat(outerMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Where the image is drawn with the given outer matrix, in view coordinates; empty without an
     * image.
     */
    private RectF displayRect(Matrix matrix, RectF out) {
        Drawable drawable = getDrawable();
        RectF container = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            out.setEmpty();
            return out;
        }
        RectCalculator.calculate(container, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                ScaleType.FIT_CENTER, out);
        matrix.mapRect(out);
        return out;
    }

    private float currentScale(Matrix matrix) {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the zoom between fitted and MAX_SCALE, and the image over the view: an image smaller
     * than the view is centred, a larger one leaves no gap at its edges.
     */
    private void limit(Matrix matrix, float focusX, float focusY) {
        float scale = currentScale(matrix);
        if (scale < 1f) {
            matrix.postScale(1f / scale, 1f / scale, focusX, focusY);
        } else if (scale > MAX_SCALE) {
            matrix.postScale(MAX_SCALE / scale, MAX_SCALE / scale, focusX, focusY);
        }
        RectF display = displayRect(matrix, rect);
        if (display.isEmpty()) {
            return;
        }
        float dx = 0;
        float dy = 0;
        float width = getWidth();
        float height = getHeight();
        if (display.width() <= width) {
            dx = (width - display.width()) / 2 - display.left;
        } else if (display.left > 0) {
            dx = -display.left;
        } else if (display.right < width) {
            dx = width - display.right;
        }
        if (display.height() <= height) {
            dy = (height - display.height()) / 2 - display.top;
        } else if (display.top > 0) {
            dy = -display.top;
        } else if (display.bottom < height) {
            dy = height - display.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    private void zoomByDoubleTap(float x, float y) {
        Matrix target = new Matrix();
        if (currentScale(outerMatrix) <= 1.01f) {
            target.set(outerMatrix);
            target.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, x, y);
            limit(target, x, y);
        }
        animateOuterMatrix(target, DOUBLE_TAP_DURATION);
    }

    /**
     * Pans the image by a scroll of (dx, dy) (positive moves the view's window right/down over
     * the image) as far as its edges allow.
     *
     * @return the part of the scroll the image took
     */
    private int[] panImage(int dx, int dy) {
        int[] used = new int[2];
        RectF display = displayRect(outerMatrix, rect);
        if (display.isEmpty()) {
            return used;
        }
        // A scroll of dx moves the image by -dx, which is allowed while its left edge stays at or
        // before the view's and its right edge at or after it: left <= dx <= right - width.
        if (display.width() > getWidth()) {
            int lower = (int) Math.ceil(display.left);
            int upper = (int) Math.floor(display.right - getWidth());
            used[0] = Math.max(lower, Math.min(upper, dx));
        }
        if (display.height() > getHeight()) {
            int lower = (int) Math.ceil(display.top);
            int upper = (int) Math.floor(display.bottom - getHeight());
            used[1] = Math.max(lower, Math.min(upper, dy));
        }
        if (used[0] != 0 || used[1] != 0) {
            outerMatrix.postTranslate(-used[0], -used[1]);
            invalidate();
        }
        return used;
    }

    private void dragBy(int dx, int dy) {
        if (dispatchNestedPreScroll(dx, dy, consumed, null)) {
            dx -= consumed[0];
            dy -= consumed[1];
        }
        int[] used = panImage(dx, dy);
        dispatchNestedScroll(used[0], used[1], dx - used[0], dy - used[1], null);
    }

    /**
     * Flings the image when it can move in the fling's main direction, else offers the fling to
     * the parent. Velocities are scroll velocities (positive moves towards the right/bottom of
     * the image).
     */
    private void fling(float velocityX, float velocityY) {
        RectF display = displayRect(outerMatrix, rect);
        boolean canScroll;
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            canScroll = velocityX > 0 ? display.right > getWidth() + 0.5f : display.left < -0.5f;
        } else {
            canScroll = velocityY > 0 ? display.bottom > getHeight() + 0.5f : display.top < -0.5f;
        }
        if (!canScroll || display.isEmpty()) {
            if (!dispatchNestedPreFling(velocityX, velocityY)) {
                dispatchNestedFling(velocityX, velocityY, false);
            }
            return;
        }
        // The scroller runs over the image's translation: from 0, within what keeps it on screen.
        int minX = display.width() > getWidth() ? (int) Math.ceil(getWidth() - display.right) : 0;
        int maxX = display.width() > getWidth() ? (int) Math.floor(-display.left) : 0;
        int minY = display.height() > getHeight() ? (int) Math.ceil(getHeight() - display.bottom) : 0;
        int maxY = display.height() > getHeight() ? (int) Math.floor(-display.top) : 0;
        lastFlingX = 0;
        lastFlingY = 0;
        scroller.fling(0, 0, (int) -velocityX, (int) -velocityY, minX, maxX, minY, maxY);
        postOnAnimation(flingRunnable);
    }

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                outerMatrix.postTranslate(x - lastFlingX, y - lastFlingY);
                lastFlingX = x;
                lastFlingY = y;
                invalidate();
                postOnAnimation(this);
            }
        }
    };

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Handles a touch, whether dispatched to this view or forwarded by its parent.
     *
     * @return true while zoom is enabled: the view takes the whole gesture
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        // Work in screen coordinates, which do not depend on who dispatched the event.
        MotionEvent ev = MotionEvent.obtain(event);
        ev.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
        getLocationOnScreen(location);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (matrixAnimator != null) {
                    matrixAnimator.cancel();
                    matrixAnimator = null;
                }
                scroller.forceFinished(true);
                mode = MODE_DRAG;
                dragging = false;
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                startNestedScroll(View.SCROLL_AXIS_HORIZONTAL | View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() == 2) {
                    mode = MODE_PINCH;
                    pinchStartDistance = distance(ev);
                    pinchStartMatrix.set(outerMatrix);
                    pinchFocusX = (ev.getX(0) + ev.getX(1)) / 2 - location[0];
                    pinchFocusY = (ev.getY(0) + ev.getY(1)) / 2 - location[1];
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_PINCH && ev.getPointerCount() >= 2) {
                    if (pinchStartDistance > 0) {
                        float scale = distance(ev) / pinchStartDistance;
                        float focusX = (ev.getX(0) + ev.getX(1)) / 2 - location[0];
                        float focusY = (ev.getY(0) + ev.getY(1)) / 2 - location[1];
                        outerMatrix.set(pinchStartMatrix);
                        outerMatrix.postScale(scale, scale, pinchFocusX, pinchFocusY);
                        outerMatrix.postTranslate(focusX - pinchFocusX, focusY - pinchFocusY);
                        limit(outerMatrix, focusX, focusY);
                        invalidate();
                    }
                } else if (mode == MODE_DRAG) {
                    float x = ev.getX();
                    float y = ev.getY();
                    if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        lastX = x;
                        lastY = y;
                    }
                    if (dragging) {
                        int dx = (int) (lastX - x);
                        int dy = (int) (lastY - y);
                        // keep the fractions for the next move
                        lastX -= dx;
                        lastY -= dy;
                        if (dx != 0 || dy != 0) {
                            dragBy(dx, dy);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerCount() - 1 < 2) {
                    // carry on dragging with the finger that stays
                    int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                    mode = MODE_DRAG;
                    dragging = true;
                    lastX = ev.getX(remaining);
                    lastY = ev.getY(remaining);
                    velocityTracker.clear();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_DRAG && dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityX = -velocityTracker.getXVelocity();
                    float velocityY = -velocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > minFlingVelocity || Math.abs(velocityY) > minFlingVelocity) {
                        fling(velocityX, velocityY);
                    }
                }
                endGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
            default:
                break;
        }
        // after the switch: a double tap zooms on its second DOWN, whose case would cancel the zoom
        gestureDetector.onTouchEvent(ev);
        ev.recycle();
        return true;
    }

    private void endGesture() {
        stopNestedScroll();
        mode = MODE_NONE;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Works out where a width x height image lands in a container for a scale type, the way
     * ImageView places its drawable.
     */
    public static class RectCalculator {

        /**
         * @param out receives the image's rect; the container itself when the size is not
         *            positive
         */
        public static void calculate(RectF container, int width, int height, ImageView.ScaleType scaleType, RectF out) {
            if (width <= 0 || height <= 0 || scaleType == ScaleType.FIT_XY) {
                out.set(container);
                return;
            }
            float cw = container.width();
            float ch = container.height();
            float scale;
            switch (scaleType) {
                case CENTER:
                case MATRIX:
                    scale = 1f;
                    break;
                case CENTER_CROP:
                    scale = Math.max(cw / width, ch / height);
                    break;
                case CENTER_INSIDE:
                    scale = Math.min(1f, Math.min(cw / width, ch / height));
                    break;
                default:
                    scale = Math.min(cw / width, ch / height);
                    break;
            }
            float w = width * scale;
            float h = height * scale;
            float left;
            float top;
            if (scaleType == ScaleType.MATRIX || scaleType == ScaleType.FIT_START) {
                left = container.left;
                top = container.top;
            } else if (scaleType == ScaleType.FIT_END) {
                left = container.right - w;
                top = container.bottom - h;
            } else {
                left = container.left + (cw - w) / 2;
                top = container.top + (ch - h) / 2;
            }
            out.set(left, top, left + w, top + h);
        }
    }
}
