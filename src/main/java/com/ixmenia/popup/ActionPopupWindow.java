/*
 * Shows a popup menu of icon-and-label rows inside a rounded bubble with an arrow on one side. The
 * constructor sizes the window from the item count, pads the arrow side, sets the animation pivot
 * at the arrow tip, builds one row per ActionItem and configures the fill paint. The bubble itself
 * is painted by onDraw on a DrawingView from the inflated layout. showAtLocation scales and fades
 * the content in from the arrow, and dismiss plays the reverse before the window really closes. A
 * row click dismisses the popup and then calls that item's listener with its index.
 */
package com.ixmenia.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmenia.ixmenia.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.DrawingView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionPopupWindow extends PopupWindow
        implements View.OnClickListener, DrawingView.DrawingViewListener
{
    private DrawingView backgroundView;
    private FrameLayout animationLayer;
    private LinearLayout contentLayout;
    private List<ActionItem> items = new ArrayList<ActionItem>();
    /**
     * Arrow side: 0 top, 1 bottom, 2 left, 3 right; any other value adds no arrow space and leaves
     * the background path empty.
     */
    private int arrowDirection = 0;
    /**
     * Pixel distance to the arrow tip, from the left edge for a top or bottom arrow and from the
     * top edge for a side arrow.
     */
    private int arrowOffset = 24;
    private Paint paint = new Paint();
    private Drawable itemBackground = null;


    public ActionPopupWindow(Context context, List<ActionItem> items, int arrowDirection, int arrowOffset, int cornerColor, int textColor, Drawable itemBackground)
    {
        // Defaults to a 120dp content width and 40dp rows.
        this(context, items, arrowDirection, arrowOffset, cornerColor, textColor, itemBackground, DisplayUtils.dpToPx(context, 120), DisplayUtils.dpToPx(context, 40));
    }

    public ActionPopupWindow(Context context, List<ActionItem> items, int arrowDirection, int arrowOffset, int cornerColor, int textColor, Drawable itemBackground, int width, int itemHeight)
    {
        this.context = context;
        this.items = items;
        this.arrowDirection = arrowDirection;
        this.arrowOffset = arrowOffset;
        this.textColor = textColor;
        this.itemBackground = itemBackground;
        int arrowHeight = DisplayUtils.dpToPx(context, 6.4f);

        setContentView(LayoutInflater.from(context).inflate(R.layout.common_action_popup_window, null));

        // Window width is the content width plus 8dp, plus the arrow height when the arrow is on
        // the left or right.
        int w = width + DisplayUtils.dpToPx(context, 8);
        if (arrowDirection == 2 || arrowDirection == 3)
            w += arrowHeight;

        this.setWidth(w);

        // Counts each row, 8dp, and one pixel per divider between rows, plus the arrow height for
        // a top or bottom arrow; e.g. three 40dp rows give 3 * 40dp + 8dp + 2px.
        int h = (itemHeight) * items.size() + DisplayUtils.dpToPx(context, 8) + (items.size() - 1);
        if (arrowDirection == 0 || arrowDirection == 1)
            h += arrowHeight;

        this.setHeight(h);
        // 0 turns off the window's own animation; the scale and fade animators below are used
        // instead.
        this.setAnimationStyle(0);

        backgroundView = (DrawingView) getContentView().findViewById(R.id.dv_backgtound);
        backgroundView.setDrawingViewListener(this);

        animationLayer = (FrameLayout) getContentView().findViewById(R.id.fl_animation_layer);

        contentLayout = (LinearLayout) getContentView().findViewById(R.id.ll_content);

        // Focusable with outside touches enabled, so a touch outside or the back key closes the
        // popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // These run after the views above are looked up, because padding, pivot and rows all act
        // on them.
        applyArrowPadding(arrowHeight);
        updateArrowPivot(w, h);
        populateItems();
        update();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(cornerColor);

        // A transparent window background leaves only the bubble painted by onDraw visible.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    private Context context;
    private int textColor;

    /**
     * Builds one horizontal row per item, tagged with its index for onClick, holding a 22dp icon
     * and a 15sp label.
     */
    private void populateItems()
    {
        int padding = DisplayUtils.dpToPx(context, 8);
        int itemHeight = DisplayUtils.dpToPx(context, 40);
        int iconHeight = DisplayUtils.dpToPx(context, 22);

        for (int i = 0; i < items.size(); i++)
        {
            ActionItem item = items.get(i);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            layout.setPadding(padding, padding, padding, padding);
            layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            layout.setTag(i);
            layout.setOnClickListener(this);
            // Each row gets its own copy of the background from its constant state, since one
            // Drawable shared by several views would share its pressed state; without a constant
            // state the same instance is reused.
            layout.setBackground(itemBackground != null && itemBackground.getConstantState() != null ? itemBackground.getConstantState().newDrawable() : itemBackground);

            ImageView ivIcon = new ImageView(context);
            ivIcon.setImageResource(item.iconRes);
            ivIcon.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));
            layout.addView(ivIcon);

            TextView tvText = new TextView(context);
            tvText.setTextColor(textColor);
            tvText.setText(item.label);
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DisplayUtils.dpToPx(context, 15), 0, 0, 0);
            tvText.setLayoutParams(params);
            layout.addView(tvText);

            contentLayout.addView(layout);

            // No divider after the last row, so n items give n - 1 lines, matching the height
            // formula in the constructor.
            if (i != items.size() - 1)
            {
                View line = new View(context);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lineParams.setMargins(padding, 0, padding, 0);
                line.setLayoutParams(lineParams);
                // Divider is the text color at about half opacity (alpha 127 of 255).
                line.setBackgroundColor(Color.argb(127, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
                contentLayout.addView(line);
            }
        }
    }

    /**
     * Adds the arrow height to the padding on the arrow side so rows never sit over the arrow;
     * e.g. direction 0 pushes the rows down by 6.4dp.
     */
    private void applyArrowPadding(int arrowHeight)
    {
        int l = contentLayout.getPaddingLeft();
        int r = contentLayout.getPaddingRight();
        int t = contentLayout.getPaddingTop();
        int b = contentLayout.getPaddingBottom();

        if (arrowDirection == 0)
            t += arrowHeight;
        else if (arrowDirection == 1)
            b += arrowHeight;
        else if (arrowDirection == 2)
            l += arrowHeight;
        else if (arrowDirection == 3)
            r += arrowHeight;

        contentLayout.setPadding(l, t, r, b);
    }

    /**
     * Puts the scale pivot at the arrow tip, so show and dismiss grow from, or shrink toward, the
     * arrow; width and height are the window size.
     */
    private void updateArrowPivot(int width, int height)
    {
        if (arrowDirection == 0)
        {
            animationLayer.setPivotX(arrowOffset);
            animationLayer.setPivotY(0);
        }
        else if (arrowDirection == 1)
        {
            animationLayer.setPivotX(arrowOffset);
            animationLayer.setPivotY(height);
        }
        else if (arrowDirection == 2)
        {
            animationLayer.setPivotX(0);
            animationLayer.setPivotY(arrowOffset);
        }
        else if (arrowDirection == 3)
        {
            animationLayer.setPivotX(width);
            animationLayer.setPivotY(arrowOffset);
        }
    }

    /**
     * Fills a rounded rectangle with 3dp corners, inset by the arrow height on the arrow side. A
     * triangle joins it, with a base 2 * arrowWidth wide centred on arrowOffset and its tip on the
     * view edge.
     */
    @Override
    public void onDraw(DrawingView drawingView, Canvas canvas)
    {
        int padding = DisplayUtils.dpToPx(context, 8);
        int arrowHeight = DisplayUtils.dpToPx(context, 6.4f);
        int arrowWidth = DisplayUtils.dpToPx(context, 4.8f);
        int cornerRadius = DisplayUtils.dpToPx(context, 3);
        int w = drawingView.getWidth();
        int h = drawingView.getHeight();

        Path arrowPath = new Path();

        if (arrowDirection == 0)
        {
            // Starts at the right end of the arrow base, runs clockwise through all four corners
            // and back to the left end of the base, then up to the tip; close() joins the tip back
            // to the start.
            arrowPath.moveTo(arrowOffset + arrowWidth, arrowHeight);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), arrowHeight, w, cornerRadius * 2 + arrowHeight), 270, 90);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), h - (cornerRadius * 2), w, h), 0, 90);
            arrowPath.arcTo(new RectF(0, h - (cornerRadius * 2), cornerRadius * 2, h), 90, 90);
            arrowPath.arcTo(new RectF(0, arrowHeight, cornerRadius * 2, cornerRadius * 2 + arrowHeight), 180, 90);
            arrowPath.lineTo(arrowOffset - arrowWidth, arrowHeight);
            arrowPath.lineTo(arrowOffset, 0);
        }
        else if (arrowDirection == 1)
        {
            // The other directions follow the same pattern, each starting at one end of the arrow
            // base on its inset edge.
            arrowPath.moveTo(arrowOffset - arrowWidth, h - arrowHeight);
            arrowPath.arcTo(new RectF(0, h - arrowHeight - cornerRadius * 2, cornerRadius * 2, h - arrowHeight), 90, 90);
            arrowPath.arcTo(new RectF(0, 0, cornerRadius * 2, cornerRadius * 2), 180, 90);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), 0, w, cornerRadius * 2), 270, 90);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), h - arrowHeight - (cornerRadius * 2), w, h - arrowHeight), 0, 90);
            arrowPath.lineTo(arrowWidth + arrowOffset, h - arrowHeight);
            arrowPath.lineTo(arrowOffset, h);
        }
        else if (arrowDirection == 2)
        {
            arrowPath.moveTo(arrowHeight, arrowOffset - arrowWidth);
            arrowPath.arcTo(new RectF(arrowHeight, 0, cornerRadius * 2 + arrowHeight, cornerRadius * 2), 180, 90);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), 0, w, cornerRadius * 2), 270, 90);
            arrowPath.arcTo(new RectF(w - (cornerRadius * 2), h - (cornerRadius * 2), w, h), 0, 90);
            arrowPath.arcTo(new RectF(arrowHeight, h - (cornerRadius * 2), cornerRadius * 2 + arrowHeight, h), 90, 90);
            arrowPath.lineTo(arrowHeight, arrowWidth + arrowOffset);
            arrowPath.lineTo(0, arrowOffset);
        }
        else if (arrowDirection == 3)
        {
            arrowPath.moveTo(w - arrowHeight, arrowOffset + arrowWidth);
            arrowPath.arcTo(new RectF(w - arrowHeight - cornerRadius * 2, h - (cornerRadius * 2), w - arrowHeight, h), 0, 90);
            arrowPath.arcTo(new RectF(0, h - (cornerRadius * 2), cornerRadius * 2, h), 90, 90);
            arrowPath.arcTo(new RectF(0, 0, cornerRadius * 2, cornerRadius * 2), 180, 90);
            arrowPath.arcTo(new RectF(w - arrowHeight - (cornerRadius * 2), 0, w - arrowHeight, cornerRadius * 2), 270, 90);
            arrowPath.lineTo(w - arrowHeight, arrowOffset - arrowWidth);
            arrowPath.lineTo(w, arrowOffset);
        }

        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Returns false so the background view does not consume touches.
     */
    @Override
    public boolean onTouchEvent(DrawingView drawingView, MotionEvent ev)
    {
        return false;
    }


    /**
     * Delays the real dismissal: the content scales to 0.75 and fades out over 200ms, and
     * PopupWindow.dismiss runs in onAnimationEnd, so the window stays open until the animation
     * ends.
     */
    @Override
    public void dismiss()
    {
        ObjectAnimator consAnimator1_x = ObjectAnimator.ofFloat(animationLayer, "scaleX", new float[]{1.0F, 0.75f});
        ObjectAnimator consAnimator1_y = ObjectAnimator.ofFloat(animationLayer, "scaleY", new float[]{1.0F, 0.75f});
        ObjectAnimator consAnimator1_alpha = ObjectAnimator.ofFloat(animationLayer, "alpha", new float[]{1.0F, 0.0F});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(consAnimator1_y, consAnimator1_x, consAnimator1_alpha);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                ActionPopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the row index set in populateItems.
        int position = Integer.parseInt(v.getTag().toString());
        // Closes the popup before notifying the listener; the bounds check skips any index outside
        // the list.
        dismiss();
        if (position >= 0 && position < items.size())
        {
            ActionItem item = items.get(position);
            // An item with no listener only closes the popup.
            if (item.listener != null)
                item.listener.onItemClick(v, position);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        // The window is shown first so the content is attached before it animates from 0.75 scale
        // and transparent to full size over 200ms.
        super.showAtLocation(parent, gravity, x, y);

        ObjectAnimator consAnimator1_x = ObjectAnimator.ofFloat(animationLayer, "scaleX", new float[]{0.75f, 1.0f});
        ObjectAnimator consAnimator1_y = ObjectAnimator.ofFloat(animationLayer, "scaleY", new float[]{0.75f, 1.0f});
        ObjectAnimator consAnimator1_alpha = ObjectAnimator.ofFloat(animationLayer, "alpha", new float[]{0.0F, 1.0F});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(consAnimator1_y, consAnimator1_x, consAnimator1_alpha);
        animatorSet.start();
    }

    /**
     * Receives the clicked row view and its index in the items list.
     */
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    /**
     * One menu entry: icon resource, label text and an optional click listener, read directly by
     * the popup.
     */
    public static class ActionItem
            implements Serializable
    {
        private int iconRes;
        private String label;
        private OnItemClickListener listener;

        public ActionItem(int iconRes, String label, OnItemClickListener listener)
        {
            this.iconRes = iconRes;
            this.label = label;
            this.listener = listener;
        }
    }
}
