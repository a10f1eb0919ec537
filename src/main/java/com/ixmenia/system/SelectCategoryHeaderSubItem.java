/*
 * One breadcrumb entry naming a category from the fragment's selected path. Binding compares the
 * row position with the path length to style the last entry differently and to pad both ends of
 * the strip. Tapping any entry other than the current last one calls backToCategory, which trims
 * the path and reloads that level.
 */
package com.ixmenia.system;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectCategoryHeaderSubItem extends FlexibleItem {
    private JSONObject data;
    /**
     * Weak so breadcrumb items do not keep the fragment alive; every use dereferences it directly,
     * so the fragment must still exist when rows are bound or tapped.
     */
    private WeakReference<SelectCategoryFragment> fragmentRef;

    public SelectCategoryHeaderSubItem(WeakReference<SelectCategoryFragment> fragmentRef, JSONObject data) {
        this.data = data;
        this.fragmentRef = fragmentRef;
    }

    @Override
    public int getLayoutId() {
        return R.layout.sys_subitem_select_category_header;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return new ViewHolder(view, flexibleAdapter);
    }

    /**
     * Positions are taken to match indexes in the categories path, so position totalCount - 1 is
     * the current selection.
     */
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, ViewHolder holder, int i, List list) {
        int totalCount = 0;
        if (fragmentRef.get().categories != null) {
            totalCount = fragmentRef.get().categories.size();
        }

        holder.tvName.setText(data.getString("text"));
        // The last entry is grey without an arrow; every earlier entry uses the accent colour and
        // shows an arrow after it.
        if (i == totalCount - 1) {
            holder.tvName.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(), R.color.light_gray));
            holder.tvArrow.setVisibility(View.GONE);
        } else {
            holder.tvName.setTextColor(ContextCompat.getColor(fragmentRef.get().getActivity(), R.color.colorAccent_light));
            holder.tvArrow.setVisibility(View.VISIBLE);
        }

        if (holder.tvName.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.tvName.getLayoutParams();
            // Only the first entry gets a 7dp left margin and only the last a 7dp right margin;
            // with a single entry it gets both.
            params.leftMargin = i == 0 ? DisplayUtils.dpToPx(fragmentRef.get().getActivity(), 7.0F) : 0;
            params.rightMargin = i == totalCount - 1 ? DisplayUtils.dpToPx(fragmentRef.get().getActivity(), 7.0F) : 0;
            holder.tvName.setLayoutParams(params);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_name)
        public TextView tvName;
        @BindView(R.id.tv_arrow)
        public TextView tvArrow;

        public ViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);

            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            // Ignores taps when the path is empty or the tapped entry is already the last one;
            // otherwise trims back to the tapped category.
            SelectCategoryHeaderSubItem item = (SelectCategoryHeaderSubItem) adapter.getItem(getAdapterPosition());

            if (item.fragmentRef.get().categories == null || item.fragmentRef.get().categories.size() == 0) {
                return;
            }

            JSONObject object = item.fragmentRef.get().categories.get(item.fragmentRef.get().categories.size() - 1);
            if (object.getIntValue("id") != item.data.getIntValue("id")) {
                item.fragmentRef.get().backToCategory(item.data.getIntValue("id"));
            }
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int i, List list) {
        bindViewHolder(flexibleAdapter, (ViewHolder) viewHolder, i, list);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view, flexibleAdapter);
    }
}
