/*
 * Represents an expandable category header that fills a whole grid row and serves as the parent
 * that CategorySubItem rows are built with. Binding colours the title red when its id matches the
 * owning ShopSearchFragment2's selected category and black otherwise, and it rotates the arrow to
 * match the expanded state. It asks the fragment to update bottom padding when the bind carries a
 * collapse or expand payload. The action button selects this header's category and runs the same
 * stack rebuild, redraw and search sequence as a sub item tap. Other clicks go to the base holder.
 */
package com.ixmenia.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractExpandableHeaderItem;
import com.solbetec.flexibleadapter.EventType;
import com.solbetec.flexibleadapter.viewholders.ExpandableViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.fragments.FragmentEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExpandableCategoryHeaderItem extends AbstractExpandableHeaderItem {

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Weak so the header does not keep the fragment alive; every use goes through get().
     */
    private WeakReference<ShopSearchFragment2> parentRef;
    public JSONObject category;

    public ExpandableCategoryHeaderItem(JSONObject category, ShopSearchFragment2 parentRef) {
        this.category = category;
        this.parentRef = new WeakReference<>(parentRef);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_expandable_header_item;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Returning the full span count makes the header take an entire row.
        return spanCount;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int i, List list) {
        bindViewHolder(flexibleAdapter, (ViewHolder) viewHolder, i, list);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int i, List payloads) {
        if (parentRef.get().category.getIntValue("id") == this.category.getIntValue("id")) {
            holder.tvTitle.setTextColor(Color.RED);
        } else {
            holder.tvTitle.setTextColor(Color.BLACK);
        }
        holder.tvTitle.setText(this.category.getString("text"));
        // Rotation is set in both branches because a recycled holder keeps the rotation of the
        // item it last showed.
        if (isExpanded()) {
            holder.ivArrow.setRotation(90);
        } else {
            holder.ivArrow.setRotation(0);
        }
        // Only the first payload is checked, so a plain full bind with an empty payload list
        // leaves the padding alone.
        if (payloads.size() > 0 && (payloads.get(0).equals(EventType.COLLAPSED) || payloads.get(0).equals(EventType.EXPANDED))) {
            parentRef.get().updateBottomPadding();
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view, flexibleAdapter);
    }

    public static class ViewHolder extends ExpandableViewHolder {

        @BindView(R.id.iv_arrow)
        public ImageView ivArrow;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.btn_action)
        public Button btnAction;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            ButterKnife.bind(this, view);
            this.tvTitle.setMaxLines(1);
            this.tvTitle.setSingleLine();
            this.btnAction.setText("查看全部");
            // Routing the button through this holder's onClick lets the view check there tell a
            // button tap from a row tap.
            this.btnAction.setOnClickListener(this);
        }

        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        public void onClick(View view) {
            // Only the action button changes the selected category; any other click falls through
            // to ExpandableViewHolder.
            if (view == btnAction) {
                int pos = getFlexibleAdapterPosition();
                ExpandableCategoryHeaderItem item = (ExpandableCategoryHeaderItem)adapter.getItem(pos);
                NavigationFragment fragment = (NavigationFragment)item.parentRef.get().getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                // Edits a copy so the navigation fragment's stack stays unchanged until setStack.
                ArrayList<FragmentEntry> stack = new ArrayList<>(fragment.fragmentStack.size());
                stack.addAll(fragment.fragmentStack);
                for (FragmentEntry entry : stack) {
                    if (entry.tag.equals(ShopSearchFragment.class.getName())) {
                        // Breaking right after the removal drops only the first match and stops
                        // the for-each loop from iterating over the modified list.
                        stack.remove(entry);
                        break;
                    }
                }
                // Read before the selection changes so the previously highlighted row can be
                // redrawn in black.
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
                // A ShopSearchFragment already added under that tag gets the new bundle directly
                // as well.
                ShopSearchFragment sf = (ShopSearchFragment)fragment.getCurrentManager().findFragmentByTag(entry.tag);
                if (sf != null && sf.isAdded()) {
                    sf.updateArguments(bundle);
                }
                fragment.setStack(stack, true);
                // If this header was already selected, only the notify below runs.
                if (prevPos != pos) {
                    adapter.notifyItemChanged(prevPos);
                }
                adapter.notifyItemChanged(pos);
                item.parentRef.get().submitKeywordSearch();
            } else {
                super.onClick(view);
            }
        }

    }

}
