/*
 * One grid cell of an action sheet page, showing an action's icon and label, sized from the owning
 * dialog. The cell's view id becomes the action's viewId, so the dialog's click listener can tell
 * actions apart by v.getId(). A tap calls that listener and then dismisses the dialog; without a
 * listener the base holder's click handling runs.
 */
package com.solbetec.widget.dialog.actionsheet;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action;

import java.util.List;

public class ActionItem extends FlexibleItem {

    private Action action;
    private ActionSheetDialog dialog;

    public ActionItem(Action action, ActionSheetDialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.share_action_panel_item;
    }

    /**
     * Typed factory that createViewHolder delegates to.
     */
    public ActionItemViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new ActionItemViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast holds because holders for this item come from its own createViewHolder.
        bindHolder(adapter, (ActionItemViewHolder) holder, position, payloads);
    }

    public void bindHolder(FlexibleAdapter adapter, ActionItemViewHolder holder, int position, List payloads) {
        holder.icon.setImageResource(action.iconResId);
        holder.label.setText(action.label);
        // This id is what the shared click listener sees on the clicked view.
        holder.itemView.setId(action.viewId);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // One span per cell, so a page row holds spanCount cells.
        return 1;
    }

    public static class ActionItemViewHolder extends FlexibleViewHolder {

        public ImageView icon;
        public TextView label;

        public ActionItemViewHolder(ActionItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Heights and sizes are pixel values from the dialog, applied once when the holder is
            // created.
            itemView.getLayoutParams().height = item.dialog.itemHeight;
            icon = (ImageView) view.findViewById(R.id.iv_item);
            icon.getLayoutParams().width = item.dialog.itemImageSize;
            icon.getLayoutParams().height = item.dialog.itemImageSize;
            label = (TextView) view.findViewById(R.id.tv_item);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Looks the item up by the current adapter position instead of keeping a reference in
            // the holder.
            ActionItem item = (ActionItem) adapter.getItem(position);
            if (item != null) {
                if (item.dialog != null && item.dialog.clickListener != null) {
                    item.dialog.clickListener.onClick(v);
                    // Dismissal follows the listener, so the listener runs while the dialog is
                    // still showing.
                    item.dialog.dismiss();
                    return;
                }
            }
            super.onClick(v);
        }
    }

}
