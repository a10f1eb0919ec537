/*
 * Defines the section header rows of the search list and how their action button behaves. One
 * class serves both headers, and the adapter position alone picks the role: position 0 is shown
 * and handled as the hot-keyword header with a refresh action, and any other position as the
 * history header with a clear action. The button reaches the owning SearchFragment through a weak
 * reference. It either reloads hot keywords or, after a confirmation dialog, deletes all
 * MemberHistory records and refreshes the history rows.
 */
package com.ixmenia.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchHeaderItem  extends AbstractHeaderItem {
    /**
     * Read by SearchHotKeywordItem when binding, which treats the keyword whose index equals
     * itemCount - 1 as the last row; it stays 0 unless set from outside.
     */
    public int itemCount = 0;

    /**
     * Held weakly so the item does not keep the fragment alive; each use checks both the reference
     * and the fragment's activity for null.
     */
    private WeakReference<SearchFragment> listener;

    public SearchHeaderItem(SearchFragment lis){
        listener = new WeakReference<>(lis);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.ib_action) public ImageButton ibAction;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            setDraggable(true);
            // Sends button taps to this holder's onClick, which tells them apart from other clicks
            // by comparing the view.
            ibAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == ibAction) {
                // The header is looked up by the holder's current adapter position, so the role
                // chosen below follows where the row sits now.
                SearchHeaderItem header = (SearchHeaderItem)adapter.getItem(this.getFlexibleAdapterPosition());

                if (header != null  && header.listener.get() != null &&
                        header.listener.get().getActivity() != null)
                {
                    // Position 0 means the hot-keyword header; this must match the position test
                    // in bindHeaderText, or the icon and the action would disagree.
                    if (ViewHolder.this.getFlexibleAdapterPosition() == 0) {
                        header.listener.get().loadHotKeywords();
                    }
                    else {
                        // The dialog gets its message and its negative and positive button titles
                        // through the argument bundle.
                        AlertDialogFragment alert = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message", "确定要删除历史搜索记录吗？");
                        bundle.putSerializable("negative_title", "取消");
                        bundle.putSerializable("positive_title", "确定");
                        alert.setArguments(bundle);
                        alert.setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again because the fragment or its activity may be gone
                                // by the time a dialog button is pressed.
                                if (header != null && header.listener.get() != null &&
                                        header.listener.get().getActivity() != null) {
                                    // Only the positive button deletes; any other button leaves
                                    // history untouched.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Deleting before the refresh means the rebuilt history
                                        // rows no longer include the removed records.
                                        MemberHistory.deleteAll();
                                        header.listener.get().refreshHistoryItems();
                                    }
                                }
                            }
                        });

                        alert.show(header.listener.get().getActivity().getFragmentManager(),
                                AlertDialogFragment.class.getName());
                    }
                }
            }
            else
                super.onClick(view);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_header_item;
    }

    /**
     * The search list's span count is the screen width in pixels; this row spans all of it.
     */
    @Override
    public int getSpanSize(int layoutId, int position) {
        return layoutId;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter
            adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHeaderText(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindHeaderText(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Title, icon and action caption depend only on position; the caption view tv_action is
        // looked up on each bind because the holder keeps no field for it.
        if (position == 0) {
            holder.tvName.setText("最近热搜");
            holder.ibAction.setImageResource(R.drawable.search_header_refresh);
            ((TextView) holder.itemView.findViewById(R.id.tv_action)).setText("刷新");
        }
        else {
            holder.tvName.setText("历史搜索");
            holder.ibAction.setImageResource(R.drawable.search_header_clear);
            ((TextView) holder.itemView.findViewById(R.id.tv_action)).setText("清空");
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }
}
