package com.solbetec.widget.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose background and image are clipped to rounded corners. The corner radius comes
 * from the layout's android:radius; without it the view is clipped to the oval inside its bounds
 * (a round portrait for a square view).
 */
public class RoundedImageView extends ImageView {

    private static final int[] ATTRS = new int[]{ android.R.attr.radius };

    /**
     * Negative means oval.
     */
    private float cornerRadius = -1;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        cornerRadius = a.getDimension(0, -1);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        bounds.set(0, 0, w, h);
        if (cornerRadius < 0) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    /**
     * Clips in draw rather than onDraw, so the colour set by setBackgroundColor is rounded too.
     */
    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
