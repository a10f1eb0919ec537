/*
 * One swipeable page of the action sheet; its item view is itself a RecyclerView that shows a
 * slice of the actions as a grid of ActionItem cells. The nested adapter and grid are set up in
 * the holder constructor from the page that created the holder, not during binding. The column
 * count comes from the dialog, and each cell's width in columns is asked of the cell item itself.
 */
package com.solbetec.widget.dialog.actionsheet;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.solbetec.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action;

import java.util.ArrayList;
import java.util.List;

public class ActionPage extends FlexibleItem {

    private ActionSheetDialog dialog;
    /**
     * The slice of actions for this page only, as cut by ActionSheetDialog.buildPages.
     */
    private List<Action> actions;

    public ActionPage(List<Action> actions, ActionSheetDialog dialog) {
        this.actions = actions;
        this.dialog = dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.share_action_panel_pager_item;
    }

    public ActionPageViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new ActionPageViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolder(adapter, (ActionPageViewHolder) holder, position, payloads);
    }


    public void bindHolder(FlexibleAdapter adapter, ActionPageViewHolder holder, int position, List payloads) {

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public static class ActionPageViewHolder extends FlexibleViewHolder {

        /**
         * The page layout's root view must be a RecyclerView, or this cast throws
         * ClassCastException.
         */
        public RecyclerView recycler = (RecyclerView) itemView;
        public FlexibleAdapter<FlexibleItem> itemAdapter;

        public ActionPageViewHolder(final ActionPage page, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
            this.itemAdapter = new FlexibleAdapter<>(page.buildItems());
            recycler.setAdapter(this.itemAdapter);
            // Column count is the dialog's spanCount; the lookup delegates to each item, and
            // ActionItem answers 1.
            GridLayoutManager lm = new GridLayoutManager(itemView.getContext(), page.dialog.spanCount);
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return ActionPageViewHolder.this.itemAdapter.getItem(position).getSpanSize(page.dialog.spanCount, position);
                }
            });
            recycler.setLayoutManager(lm);

        }
    }

    /**
     * One ActionItem per action, all sharing the dialog; null or empty actions give an empty list.
     */
    public List<FlexibleItem> buildItems() {
        List<FlexibleItem> items = new ArrayList<>();
        if (actions != null && actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                items.add(new ActionItem(actions.get(i), dialog));
            }
        }
        return items;
    }

}
