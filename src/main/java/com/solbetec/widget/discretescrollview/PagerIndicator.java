/*
 * A row of page dots that marks one selected page with a different drawable and a scale animation,
 * plus an overlay view moved over the selected dot. The constructor reads size, margin, scale and
 * drawable attributes, builds stroked defaults for any drawable not given, then adds the dot
 * container and the hidden overlay. Each dot is laid out at the enlarged size and scaled down when
 * not selected, so the selected dot grows without moving its neighbours. setPageCount adds or
 * removes dots and fixes up the selection through setSelectedIndex. setSelectedIndex swaps
 * backgrounds, animates both dots, shows the overlay and shifts it by whole dot steps.
 */
package com.solbetec.widget.discretescrollview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import android.support.v4.content.ContextCompat;
import com.solbetec.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

public class PagerIndicator
        extends FrameLayout {
    
    private Drawable normalDrawable;
    private Drawable currentDrawable;
    private Drawable overlayerDrawable;
    /**
     * -1 means nothing is selected yet. setPageCount uses it to select page 0 on its first useful
     * call.
     */
    private int selectedIndex = -1;
    private int itemSize = 0;
    private int itemMargin = 0;
    /**
     * A value of 1 or less turns off the enlarged layout size and the scale animations.
     */
    private float currentScale = 1.2f;
    private LinearLayout indicatorContainer = null;
    private View overlayView = null;
    
    public PagerIndicator (final Context context) {
        this(context, null);
    }
    
    public PagerIndicator (final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PagerIndicator (final Context context, final AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.getTheme()
                        .obtainStyledAttributes(attrs,
                                R.styleable.PagerIndicator,
                                0, 0 );
        try {
            itemSize = a.getDimensionPixelSize(
                    R.styleable.PagerIndicator_itemSize,
                    DisplayUtils.dpToPx(context, 8.0f)
            );
            itemMargin = a.getDimensionPixelSize(
                    R.styleable.PagerIndicator_itemMargin,
                    0
            );
            currentScale = a.getFloat(R.styleable.PagerIndicator_currentScale,
                    currentScale);
            int itemSizeCurrent = itemSize;
            if (currentScale > 1.0f) {
                // Rounds to the nearest pixel. Example: itemSize 20 and scale 1.2 give 24.5, which
                // becomes 24.
                itemSizeCurrent = (int) (itemSize * currentScale + 0.5f);
            }
            int normalDrawableRes =
                    a.getResourceId( R.styleable.PagerIndicator_icon, 0);
            if (normalDrawableRes != 0) {
                normalDrawable =
                        ContextCompat.getDrawable(context, normalDrawableRes);
            }
            else {
                // The stroked default drawables are sized from half the enlarged size, so they
                // match the dot's layout box rather than its shrunken look.
                int color = ContextCompat.getColor(
                        context, R.color.material_translucent_white_600 );
                normalDrawable =
                        DrawableUtils.createStrokedRect(itemSizeCurrent / 2.0f,
                                color,
                                DisplayUtils.dpToPx(context, 1.0f), color
                        );
            }
            int currentDrawableRes =
                    a.getResourceId( R.styleable.PagerIndicator_currentIcon, 0);
            if (currentDrawableRes != 0) {
                currentDrawable =
                        ContextCompat.getDrawable(context, currentDrawableRes);
            }
            else {
                currentDrawable = DrawableUtils.createStrokedRect(
                        itemSizeCurrent / 2.0f, Color.WHITE, DisplayUtils.dpToPx(context, 1.0f),
                        Color.WHITE );
            }
            int overlayerDrawableRes =
                    a.getResourceId( R.styleable.PagerIndicator_overlayer, 0);
            if (overlayerDrawableRes != 0) {
                overlayerDrawable =
                        ContextCompat.getDrawable(context, overlayerDrawableRes);
            }
            else {
                int color = Color.parseColor("#7cf500");
                overlayerDrawable = DrawableUtils.createStrokedRect(
                        itemSizeCurrent / 2.0f, Color.TRANSPARENT,
                        DisplayUtils.dpToPx(context, 1.0f), color );
            }
        }
        finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        initIndicatorContainer(context, LinearLayout.HORIZONTAL);
        // Added after the container, so FrameLayout draws the overlay on top of the dots.
        setupOverlayer(context);
    }
    
    private View createDotView (final int position) {
        View view = new View(getContext());
        int itemSizeCurrent = itemSize;
        if (currentScale > 1.0f) {
            itemSizeCurrent = (int) (itemSize * currentScale + 0.5f);
            // Starts shrunk by 1/scale. Example: a 24 px box at scale 1.2 looks about 20 px until
            // it is selected.
            view.setScaleX(1.0f / currentScale);
            view.setScaleY(1.0f / currentScale);
        }
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(itemSizeCurrent, itemSizeCurrent );
        if (position > 0) {
            // Only dots after the first get a leading margin, so spacing appears only between
            // dots.
            lp.leftMargin = itemMargin;
        }
        view.setLayoutParams(lp);
        // The tag records the dot's index in the container.
        view.setTag(position);
        view.setBackground(normalDrawable);
        return view;
    }
    
    private void initIndicatorContainer (final Context context,
                                         final int orientation) {
        indicatorContainer = new LinearLayout(context);
        LayoutParams containerLp =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                );
        indicatorContainer.setLayoutParams(containerLp);
        indicatorContainer.setGravity(Gravity.CENTER_VERTICAL);
        indicatorContainer.setOrientation(orientation);
        addView(indicatorContainer);
    }
    
    private void setupOverlayer (final Context context) {
        overlayView = new View(context);
        int itemSizeCurrent = itemSize;
        if (currentScale > 1.0f) {
            itemSizeCurrent = (int) (itemSize * currentScale + 0.5f);
        }
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(itemSizeCurrent, itemSizeCurrent );
        overlayView.setLayoutParams(lp);
        overlayView.setBackground(overlayerDrawable);
        addView(overlayView);
        // Stays hidden until the first successful setSelectedIndex.
        overlayView.setVisibility(GONE);
    }
    
    public int getSelectedIndex () {
        return selectedIndex;
    }
    
    /**
     * Stored only. Dots pick it up the next time they become selected.
     */
    public void setCurrentDrawable (final Drawable currentDrawable) {
        this.currentDrawable = currentDrawable;
    }
    
    /**
     * Used by dots created later and by any dot that loses selection. Dots already showing it are
     * not redrawn.
     */
    public void setNormalDrawable (final Drawable normalDrawable) {
        this.normalDrawable = normalDrawable;
    }
    
    /**
     * Applied right away because the overlay view already exists.
     */
    public void setOverlayerDrawable (final Drawable overlayerDrawable) {
        this.overlayerDrawable = overlayerDrawable;
        overlayView.setBackground(this.overlayerDrawable);
    }
    
    public void setPageCount (final int pageCount) {
        // Zero, negative and unchanged counts are ignored, so at least one dot remains once any
        // have been added.
        if (pageCount == indicatorContainer.getChildCount() || pageCount <= 0) {
            return;
        }
        if (pageCount > indicatorContainer.getChildCount()) {
            // New dots start in the unselected state with the next free index as their tag.
            for (int i = indicatorContainer.getChildCount(); i < pageCount; i++) {
                indicatorContainer.addView(createDotView(i));
            }
        }
        else {
            while (indicatorContainer.getChildCount() > pageCount) {
                indicatorContainer
                        .removeViewAt(indicatorContainer.getChildCount() - 1);
            }
        }
        if (selectedIndex < 0) {
            setSelectedIndex(0);
        }
        else {
            // Example: 5 dots with index 4 selected, then setPageCount(3), removes two dots and
            // moves the selection to 2. Index 4 no longer has a dot, so the old-dot restore step
            // in setSelectedIndex is skipped.
            if (selectedIndex >= pageCount) {
                setSelectedIndex(pageCount - 1);
            }
        }
    }
    
    public void setSelectedIndex (final int selectedIndex) {
        // Out-of-range indices, including any index while there are no dots, leave the selection
        // unchanged.
        if (selectedIndex < 0 ||
                selectedIndex >= indicatorContainer.getChildCount()) {
            return;
        }
        if (selectedIndex == this.selectedIndex) {
            return;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < indicatorContainer
                .getChildCount() ) {
            View oldView = indicatorContainer.getChildAt(this.selectedIndex);
            oldView.setBackground(normalDrawable);
            if (currentScale > 1.0f) {
                // The deselected dot shrinks from full size to 1/scale over 200 ms, the reverse of
                // the growth below.
                ObjectAnimator oaX = ObjectAnimator.ofFloat(oldView, "scaleX",
                        new float[]{1.0f, 1.0f / currentScale} );
                ObjectAnimator oaY = ObjectAnimator.ofFloat(oldView, "scaleY",
                        new float[]{1.0f, 1.0f / currentScale} );
                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new DecelerateInterpolator());
                set.setDuration(200);
                set.playTogether(oaX, oaY);
                set.start();
            }
        }
        if (selectedIndex >= 0 &&
                selectedIndex < indicatorContainer.getChildCount()) {
            View newView = indicatorContainer.getChildAt(selectedIndex);
            newView.setBackground(currentDrawable);
            if (currentScale > 1.0f) {
                ObjectAnimator oaX = ObjectAnimator.ofFloat(newView, "scaleX",
                        new float[]{1.0f / currentScale, 1.0f} );
                ObjectAnimator oaY = ObjectAnimator.ofFloat(newView, "scaleY",
                        new float[]{1.0f / currentScale, 1.0f} );
                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new DecelerateInterpolator());
                set.setDuration(200);
                set.playTogether(oaX, oaY);
                set.start();
            }
        }
        this.selectedIndex = selectedIndex;
        if (overlayView.getVisibility() != VISIBLE) {
            overlayView.setVisibility(VISIBLE);
        }
        int itemSizeCurrent = itemSize;
        if (currentScale > 1.0f) {
            itemSizeCurrent = (int) (itemSize * currentScale + 0.5f);
        }
        // Moves in steps of one dot plus its margin. Example: itemSizeCurrent 24, itemMargin 6 and
        // index 2 give translationX 60.
        overlayView.setTranslationX(
                (itemSizeCurrent + itemMargin) * this.selectedIndex);
    }
}
