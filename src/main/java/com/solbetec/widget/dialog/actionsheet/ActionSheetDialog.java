/*
 * Bottom-anchored, full-width dialog that splits a list of actions into pages of actionsPerPage
 * and shows them in a horizontal DiscreteScrollView, plus a cancel button. A page indicator
 * appears only when there is more than one page, and a single page cannot be swiped. Grid settings
 * and item sizes are public fields that ActionPage and ActionItem read when their holders are
 * created. clickListener is read by ActionItem at tap time, so it may be set after the dialog is
 * shown.
 */
package com.solbetec.widget.dialog.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solbetec.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog extends Dialog implements View.OnClickListener {

    public DiscreteScrollView pager;
    public PagerIndicator pagerIndicator;
    public FlexibleAdapter adapter;
    private List<Action> actions = new ArrayList<>();
    /**
     * spanCount is the number of grid columns per page; actionsPerPage is the number of actions
     * placed on each page.
     */
    public int spanCount, actionsPerPage;
    public View.OnClickListener clickListener = null;
    public int itemHeight;
    public int itemImageSize;

    public ActionSheetDialog(Context context, List<Action> actions, int spanCount, int actionsPerPage, int itemHeight, int itemImageSize) {
        super(context, R.style.actionsheet);
        this.actions = actions;
        this.spanCount = spanCount;
        this.actionsPerPage = actionsPerPage;
        this.itemImageSize = itemImageSize;
        this.itemHeight = itemHeight;
    }


    /**
     * Page count is rounded up: 8 actions with 6 per page gives 8/6=1 plus 1 for the remainder, so
     * page 0 holds indexes 0 to 5 and page 1 holds 6 and 7. It must run after pager is assigned
     * because it may call setScrollable, and an actionsPerPage of zero throws ArithmeticException.
     */
    private List<FlexibleItem> buildPages() {
        List<FlexibleItem> pages = new ArrayList<>();
        if (actions != null && actions.size() > 0) {
            int total = actions.size() / actionsPerPage;
            total += (actions.size() % actionsPerPage == 0) ? 0 : 1;
            for (int p = 0; p < total; p++) {
                int end = (p + 1) * actionsPerPage;
                List<Action> pageActions = new ArrayList<>(actionsPerPage);
                // The size check trims the last page when the division leaves a remainder.
                for (int i = p * actionsPerPage; i < end && i < actions.size(); i++) {
                    pageActions.add(actions.get(i));
                }
                pages.add(new ActionPage(pageActions, this));
            }
            if (total <= 1) pager.setScrollable(false);
        }
        return pages;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is registered with this listener.
        if (v.getId() == R.id.btn_cancel) dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Clearing the decor padding together with MATCH_PARENT width and bottom gravity makes the
        // sheet span the screen's bottom edge; onWindowAttributesChanged applies the changed
        // attributes.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        onWindowAttributesChanged(lp);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.share_action_panel);

        FrameLayout container = (FrameLayout) findViewById(R.id.fl_share_action_panel);
        // The same 8dp radius, converted to pixels, rounds both the container and the cancel
        // button ripple.
        int r = DisplayUtils.dpToPx(getContext(), 8.0F);
        container.setBackground(DrawableUtils.createRoundRect((float) r, Color.WHITE));

        Button bt = (Button) findViewById(R.id.btn_cancel);
        bt.setOnClickListener(this);

        Drawable drawable = DrawableUtils.createRipple(Color.WHITE, ContextCompat.getColor(getContext(), R.color.material_color_grey_200), r);
        bt.setBackground(drawable);

        pager = (DiscreteScrollView) findViewById(R.id.pager);
        pagerIndicator = (PagerIndicator) findViewById(R.id.pager_indicator);

        // Setup the DiscreteScrollView and its Adapter
        pager.setOrientation(Orientation.HORIZONTAL);
        pager.setHasFixedSize(true);

        pager.setItemTransformer(new ScaleTransformer.Builder()
                .setScale(1.f)
                .build());
        ((SimpleItemAnimator) pager.getItemAnimator()).setSupportsChangeAnimations(false);

        // Built only after pager is found, because buildPages touches it.
        adapter = new FlexibleAdapter(buildPages());
        pager.setAdapter(adapter);

        // Sets the indicator's page count only when it is shown.
        if (adapter.getItemCount() > 1) {
            pagerIndicator.setPageCount(adapter.getItemCount());
            pagerIndicator.setVisibility(View.VISIBLE);
        } else {
            pagerIndicator.setVisibility(View.GONE);
        }

    }

    /**
     * Serializable so a list of actions can travel in fragment arguments; viewId becomes the id of
     * the action's cell view.
     */
    public static class Action implements Serializable {
        public String label;
        public int iconResId;
        public int viewId;

        public Action(String label, int iconResId, int viewId) {
            this.label = label;
            this.iconResId = iconResId;
            this.viewId = viewId;
        }
    }

}
