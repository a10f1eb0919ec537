/*
 * Shows one saved search from MemberHistory as a row under a SearchHeaderItem. Binding shows the
 * keyword and a slash-separated category path. Tapping the row passes the saved type, keyword and
 * category fields to SearchFragment.openCategoryPage, which it reaches through a weak reference.
 */
package com.ixmenia.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSubItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchHistoryItem extends AbstractSubItem {
    /**
     * The saved search this row shows and reopens; it is read on every bind and click.
     */
    private MemberHistory history;

    /**
     * Held weakly, so a click does nothing once the fragment has been released.
     */
    private WeakReference<SearchFragment> listener;

    public SearchHistoryItem(SearchHeaderItem header, MemberHistory info, SearchFragment lis){
        super(header);

        history = info;
        listener = new WeakReference<>(lis);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_keyword) public TextView tvKeyword;
        @BindView(R.id.tv_category) public TextView tvCategory;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            setDraggable(true);
        }

        @Override
        public void onClick(View view) {
            // The item is fetched by the holder's current adapter position, so a recycled holder
            // acts on the row it now shows.
            int position = this.getFlexibleAdapterPosition();
            SearchHistoryItem item = (SearchHistoryItem)adapter.getItem(position);

            if (item != null && item.listener.get() != null) {
                int type = item.history.type;
                String keyword = item.history.keyword;
                int categoryID = item.history.categoryId;
                String categoryName = item.history.categoryName;
                String fullCategoryIDs = item.history.fullCategoryIds;
                String fullCategoryNames = item.history.fullCategoryName;

                // History rows always pass 0 as the result count; every other argument is copied
                // from the stored record.
                item.listener.get().openCategoryPage(type, 0, categoryID, categoryName, keyword, fullCategoryIDs, fullCategoryNames);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_history_item;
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
        bindHistoryText(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindHistoryText(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.tvKeyword.setText(history.keyword);
        // The full name path is used when it is non-empty, with its commas turned into slashes:
        // fullCategoryName "A,B,C" shows as "/A/B/C". Otherwise only categoryName follows the
        // slash, as in "/C".
        if (history.fullCategoryName != null && history.fullCategoryName.length() > 0)
            holder.tvCategory.setText(String.format("/%s", history.fullCategoryName.replace(",", "/")));
        else
            holder.tvCategory.setText(String.format("/%s", history.categoryName));
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }
}
