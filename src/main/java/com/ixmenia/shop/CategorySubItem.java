/*
 * Represents one category under an expandable header in a shop search grid, showing its text in
 * red when its id matches the category selected in the owning ShopSearchFragment2 and in black
 * otherwise. The item reaches that fragment only through a weak reference, which is read on each
 * bind and click. Tapping a row makes its category the selected one and rebuilds the navigation
 * fragment's stack with a fresh ShopSearchFragment entry carrying keywords, category and member.
 * It then redraws the old and new selected rows and calls submitKeywordSearch on the fragment.
 */
package com.ixmenia.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.fragments.FragmentEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategorySubItem extends AbstractSectionableItem {

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Weak so the item does not keep the fragment alive; every use goes through get().
     */
    private WeakReference<ShopSearchFragment2> parentRef;
    /**
     * The category JSON: its "id" decides highlighting and its "text" is the label shown.
     */
    public JSONObject category;

    public CategorySubItem(ExpandableCategoryHeaderItem parent, JSONObject category, ShopSearchFragment2 parentRef) {
        super(parent);
        this.category = category;
        this.parentRef = new WeakReference<>(parentRef);
    }

    // True for the first row and for the last three sub items of the header
    public boolean isEdgeItem(int position) {
        if (position < 2)
            return true;
        int parentPos = ((ExpandableCategoryHeaderItem)getHeader()).getSubItemPosition(this);
        if (parentPos >= ((ExpandableCategoryHeaderItem)getHeader()).getSubItemsCount() - 3)
            return true;
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_label;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Positions 0 and 1 take 3 span units and later rows take 2; with a span count of 6, for
        // example, the first two share one row and later items sit three to a row.
        return position < 2 ? 3 : 2;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int i, List list) {
        bindViewHolder(flexibleAdapter, (ViewHolder) viewHolder, i, list);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int i, List payloads) {
        // Compared by integer id rather than object identity, so a different JSON object with the
        // same id still highlights this row.
        if (parentRef.get().category.getIntValue("id") == this.category.getIntValue("id")) {
            holder.tvTitle.setTextColor(Color.RED);
        } else {
            holder.tvTitle.setTextColor(Color.BLACK);
        }
        holder.tvTitle.setText(this.category.getString("text"));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view, flexibleAdapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.iv_flag)
        public ImageView ivFlag;

        /**
         * Turns the shared label layout into a text-only row: one centred title line, the flag
         * image squeezed to zero width with no left margin, and a fixed height of 48dp converted
         * to pixels.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            this.tvTitle.setMaxLines(1);
            this.tvTitle.setSingleLine();
            this.tvTitle.setGravity(Gravity.CENTER);
            // The cast needs the flag image's parent to be a LinearLayout, or it throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.ivFlag.getLayoutParams();
            params.leftMargin = 0;
            params.width = 0;
            this.ivFlag.setLayoutParams(params);
            ViewGroup.LayoutParams clp = this.itemView.getLayoutParams();
            clp.height = DisplayUtils.dpToPx(this.itemView.getContext(), 48.0F);
            this.itemView.setLayoutParams(clp);
        }

        @Override
        public void onClick(View view) {
            int pos = getFlexibleAdapterPosition();
            CategorySubItem item = (CategorySubItem)adapter.getItem(pos);
            NavigationFragment fragment = (NavigationFragment)item.parentRef.get().getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            // Edits a copy so the navigation fragment's own stack stays unchanged until setStack
            // receives the new list.
            ArrayList<FragmentEntry> stack = new ArrayList<>(fragment.fragmentStack.size());
            stack.addAll(fragment.fragmentStack);
            for (FragmentEntry entry : stack) {
                if (entry.tag.equals(ShopSearchFragment.class.getName())) {
                    // Only the first ShopSearchFragment entry is dropped, and breaking right after
                    // the removal stops the for-each loop from iterating over the modified list.
                    stack.remove(entry);
                    break;
                }
            }
            // Read before the selection changes so the row that was highlighted can be redrawn in
            // black.
            int prevPos = item.parentRef.get().findCategoryPosition();
            item.parentRef.get().category = item.category;
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("keywords", (ArrayList<String>)item.parentRef.get().keywords);
            bundle.putSerializable("category", item.parentRef.get().category);
            bundle.putSerializable("member", item.parentRef.get().member);
            FragmentEntry entry = new FragmentEntry();
            entry.arguments = bundle;
            entry.className = ShopSearchFragment.class.getName();
            entry.tag = ShopSearchFragment.class.getName();
            stack.add(entry);
            // A ShopSearchFragment already added under that tag gets the new bundle directly as
            // well as through the stack entry.
            ShopSearchFragment sf = (ShopSearchFragment)fragment.getCurrentManager().findFragmentByTag(entry.tag);
            if (sf != null && sf.isAdded()) {
                sf.updateArguments(bundle);
            }
            fragment.setStack(stack, true);
            // When this row was already the selected one, the single notify below is enough.
            if (prevPos != pos) {
                adapter.notifyItemChanged(prevPos);
            }
            adapter.notifyItemChanged(pos);
            item.parentRef.get().submitKeywordSearch();
        }
    }

}
