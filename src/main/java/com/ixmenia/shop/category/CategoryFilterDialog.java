/*
 * Shows a list of single-choice filter rows in a dialog window pinned below the top of the screen,
 * sliding the list down on show and back up before the window closes. The constructor inflates the
 * layout and wires a FlexibleAdapter whose item clicks come back to this class. onItemClick works
 * out whether the tapped row was already selected, moves the single selection with selectSingle
 * and reports to OnFilterSelectedListener. setItems swaps the data and recomputes the scroll
 * bounds of the bounce layout manager, and a one-shot global layout listener repeats that once the
 * list has its real height.
 */
package com.ixmenia.shop.category;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DisplayUtils;

import java.util.List;

public class CategoryFilterDialog extends Dialog implements FlexibleAdapter.ItemClickListener {
    /**
     * Receives the tapped position and whether it was newly selected (true) or was already the
     * selected row (false).
     */
    public interface OnFilterSelectedListener {
        public void onSelected(int which, boolean yes);
    }

    private View contentView;
    private OnFilterSelectedListener listener;
    private RecyclerView recyclerView;
    /**
     * Public, and starts with a null data set that setItems replaces.
     */
    public FlexibleAdapter<FlexibleItem> adapter;

    public CategoryFilterDialog(Context context, OnFilterSelectedListener listener) {
        super(context, R.style.folder_pop_dialog);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.common_filter_list, null);
        setContentView(contentView);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.filter_list);
        // This class implements FlexibleAdapter.ItemClickListener and is handed to the adapter
        // here, so row taps reach onItemClick.
        adapter = new FlexibleAdapter<>(null, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        DividerBuilder dividerDecoration = new DividerBuilder(getContext())
                .addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0)
                .withEdge(false);
        recyclerView.addItemDecoration(dividerDecoration);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Its OffsetProvider reports the list's scroll offset in pixels, computed from row
        // geometry; Integer.MIN_VALUE is returned for the horizontal axis and whenever no vertical
        // offset can be worked out.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Stays Integer.MIN_VALUE when getItemCount() is not positive, the first visible position is -1 or no view comes
                // back for that index.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    int idx = layoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if (idx != -1) {
                        view = layoutManager.findViewByPosition(idx);
                    }
                    if (view != null) {
                        int vh = layoutManager.getDecoratedTop(view);
                        // Each row counts as 48dp plus one pixel, matching the count-1 one-pixel
                        // gaps added in scrollToSelected; the offset is the height of the rows
                        // above the first visible one minus that row's top edge, rounded. Example:
                        // 48dp = 96px, idx 3 and top -20 give 97*3 + 20 + 0.5 = 311.
                        offset = (int) ((DisplayUtils.dpToPx(CategoryFilterDialog.this.getContext(), 48.0F) + 1) * idx - vh + 0.5f);
                    }
                }
                return offset;
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the bounds are computed once, on the first layout pass, when
                // recyclerView.getHeight() is real.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollToSelected();
            }
        });
    }

    private void scrollToSelected() {
        // Sets the bottom bound to how far the content overflows the list: 10 rows of 96px give
        // 960 + 9 = 969, and a 600px list allows 369; empty or short content clamps to 0.
        int itemsHeight = adapter.getItemCount() * DisplayUtils.dpToPx(getContext(), 48.0F);
        int totalHeight = itemsHeight + adapter.getItemCount() - 1;
        int recyclerHeight = recyclerView.getHeight();
        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).setBounds(0, 0, 0, Math.max(0, totalHeight - recyclerHeight));
    }

    public void setItems(List<FlexibleItem> items) {
        // If this runs before the first layout, recyclerView.getHeight() is 0 and the bound equals
        // the full content height until the one-shot layout listener recomputes it.
        adapter.updateDataSet(items);
        scrollToSelected();
    }

    @Override
    public boolean onItemClick(int position) {
        // Scans the current selection to tell a fresh pick from a tap on the row already chosen; a
        // null or empty selection counts as not selected.
        boolean selected = false;
        List<Integer> seleted = adapter.getSelectedPositions();
        if (seleted != null && seleted.size() > 0) {
            for (int idx : seleted) {
                if (idx == position) {
                    selected = true;
                    break;
                }
            }
        }

        if (!selected) {
            selectSingle(position);
        }

        // callback
        if (listener != null) {
            // yes is true only for a newly chosen row; a repeat tap reports false and leaves the
            // selection unchanged.
            listener.onSelected(position, !selected);
        }

        return true;
    }

    public void selectSingle(int position) {
        // Clears and redraws every selected position before selecting position, so only that row
        // remains selected.
        List<Integer> seleted = adapter.getSelectedPositions();
        if (seleted != null && seleted.size() > 0) {
            for (int idx : seleted) {
                adapter.removeSelection(idx);
                adapter.notifyItemChanged(idx);
            }
        }
        adapter.addSelection(position);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void dismiss() {
        // Slides the list up by the window's own height (the same figure onCreate assigns to
        // lp.height) over 300 ms and closes the window only when the animation ends.
        int screenHeight = DisplayUtils.getScreenHeight(getWindow());
        int myHeight = DisplayUtils.dpToPx(getContext(), 88 - 4);

        float translateDistance = (float) (-(screenHeight - myHeight - DisplayUtils.getStatusBarHeight(getContext()) - DisplayUtils.getNavigationBarHeight(getContext())));
        ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "translationY", 0, translateDistance);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Calls Dialog.dismiss directly; calling this.dismiss here would start another
                // slide instead of closing.
                CategoryFilterDialog.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        int screenHeight = DisplayUtils.getScreenHeight(window);
        // Zero decor padding lets the content fill the window edge to edge.
        window.getDecorView().setPadding(0, 0, 0, 0);

        // Pins the window (88 - 4)dp below the top at full width, with a height that fills the
        // rest of the screen minus the status and navigation bars: a 1920px screen at 3x density
        // with 72px and 144px bars gives y 252 and height 1920 - 252 - 72 - 144 = 1452.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = DisplayUtils.dpToPx(getContext(), 88 - 4);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = screenHeight - lp.y - DisplayUtils.getStatusBarHeight(getContext()) - DisplayUtils.getNavigationBarHeight(getContext());
        lp.gravity = Gravity.TOP;
        onWindowAttributesChanged(lp);

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        int screenHeight = DisplayUtils.getScreenHeight(getWindow());
        int myHeight = DisplayUtils.dpToPx(getContext(), 88 - 4);

        float translateDistance = -(screenHeight - myHeight - DisplayUtils.getStatusBarHeight(getContext()) - DisplayUtils.getNavigationBarHeight(getContext()));
        // Set before animating so the list starts fully above its window rather than first drawing
        // in place.
        recyclerView.setTranslationY(translateDistance);
        ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "translationY", translateDistance, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }
}
