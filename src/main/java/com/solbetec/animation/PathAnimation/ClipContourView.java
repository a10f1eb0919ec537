package com.solbetec.animation.PathAnimation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the contours of a set of paths (a logo) scaled to fit the view, and fills them up to a
 * level. The axes value says how much of the shape stays unfilled, from the top: 1 shows only the
 * contour, 0 fills it all. While animating, the fill rises from empty to full over and over;
 * once completed, the shape is shown filled.
 *
 * Colours come from the layout's android:strokeColor (contour, light grey by default) and
 * android:fillColor (fill, dark grey by default).
 */
public class ClipContourView extends View {

    private static final int[] ATTRS = new int[]{ android.R.attr.strokeColor, android.R.attr.fillColor };
    private static final long CYCLE_MILLIS = 1200;

    private final Path shape = new Path();
    private final Path scaledShape = new Path();
    private final RectF shapeBounds = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float axesValue = 1.0f;
    private boolean completed = false;
    private boolean animating = false;
    private long animationStart;

    public ClipContourView(Context context) {
        this(context, null);
    }

    public ClipContourView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipContourView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        strokePaint.setColor(a.getColor(0, 0xFFCCCCCC));
        fillPaint.setColor(a.getColor(1, 0xFF999999));
        a.recycle();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void addPath(Path path) {
        shape.addPath(path);
        shape.computeBounds(shapeBounds, true);
        invalidate();
    }

    /**
     * @param value 0 (filled) to 1 (contour only)
     */
    public void setAxesValue(float value) {
        this.axesValue = Math.max(0f, Math.min(1f, value));
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        if (animating && !this.animating) {
            animationStart = SystemClock.uptimeMillis();
        }
        this.animating = animating;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeBounds.isEmpty()) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(width / shapeBounds.width(), height / shapeBounds.height());
        matrix.setTranslate(-shapeBounds.left, -shapeBounds.top);
        matrix.postScale(scale, scale);
        float left = getPaddingLeft() + (width - shapeBounds.width() * scale) / 2;
        float top = getPaddingTop() + (height - shapeBounds.height() * scale) / 2;
        matrix.postTranslate(left, top);
        shape.transform(matrix, scaledShape);
        float shapeHeight = shapeBounds.height() * scale;

        float unfilled;
        if (completed) {
            unfilled = 0f;
        } else if (animating) {
            long elapsed = (SystemClock.uptimeMillis() - animationStart) % CYCLE_MILLIS;
            unfilled = 1f - (float) elapsed / CYCLE_MILLIS;
        } else {
            unfilled = axesValue;
        }

        if (unfilled < 1f) {
            int save = canvas.save();
            canvas.clipRect(0, top + shapeHeight * unfilled, getWidth(), getHeight());
            canvas.drawPath(scaledShape, fillPaint);
            canvas.restoreToCount(save);
        }
        canvas.drawPath(scaledShape, strokePaint);

        if (animating && !completed) {
            postInvalidateOnAnimation();
        }
    }
}
