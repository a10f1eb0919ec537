package com.ixmenia.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One auto-complete suggestion under the search box: the keyword with the category it was found
 * in and its result count. Tapping it opens that result list, as a hot keyword does.
 */
public class SearchFilterItem extends FlexibleItem<SearchFilterItem.ViewHolder> {
    private JSONObject data;
    /**
     * Weak, so the row does not keep the fragment alive. Clicks are ignored once it is gone.
     */
    private WeakReference<SearchFragment> listener;

    public SearchFilterItem(JSONObject data, SearchFragment fragment) {
        super();
        this.data = data;
        this.listener = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_record_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.ivHistory.setVisibility(View.VISIBLE);
        // The category path follows the keyword, with commas shown as slashes as in the history
        // rows.
        String path = data.getString("full_category_name");
        if (path == null || path.length() <= 0)
            path = data.getString("category_name");
        if (path != null && path.length() > 0)
            holder.tvCategory.setText(String.format("%s /%s", data.getString("keyword"), path.replace(",", "/")));
        else
            holder.tvCategory.setText(data.getString("keyword"));
        holder.tvCount.setText(String.format("%d条", data.getIntValue("result_count")));
    }

    public static class ViewHolder extends FlexibleViewHolder {
        public ImageView ivHistory;
        public TextView tvCategory;
        public TextView tvCount;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ivHistory = (ImageView) view.findViewById(R.id.iv_history);
            tvCategory = (TextView) view.findViewById(R.id.tv_category);
            tvCount = (TextView) view.findViewById(R.id.tv_count);
        }

        @Override
        public void onClick(View view) {
            SearchFilterItem item = (SearchFilterItem) adapter.getItem(getAdapterPosition());
            if (item != null && item.listener.get() != null) {
                JSONObject data = item.data;
                item.listener.get().openCategoryPage(data.getIntValue("type"), data.getIntValue("result_count"),
                        data.getIntValue("category_id"), data.getString("category_name"), data.getString("keyword"),
                        data.getString("full_category_ids"), data.getString("full_category_name"));
            }
        }
    }
}
