/*
 * One crumb in a breadcrumb of the selected path. It shows an area name, styles itself by its
 * position compared with the path length, and on tap pops the fragment back to its area. It
 * reaches the fragment through a weak reference, so the fragment's selectedAreas is the shared
 * state. Positions are compared with indexes in that path, so crumbs are expected to appear in
 * path order.
 */
package com.ixmenia.system;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectAreaHeaderSubItem extends com.solbetec.flexibleadapter.items.FlexibleItem {

    private Area area;
    private WeakReference<SelectAreaFragment> fragmentRef;

    public SelectAreaHeaderSubItem(WeakReference<SelectAreaFragment> fragment, Area area) {
        this.area = area;
        this.fragmentRef=fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.sys_subitem_select_area_header;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
 // The crumb at count-1 is the current selection and gets grey text with no arrow; every earlier
 // crumb gets the accent colour and an arrow. With a path of 3, positions 0 and 1 show arrows and
 // position 2 does not.
 int count=fragmentRef.get().selectedAreas==null ? 0: fragmentRef.get().selectedAreas.size();
         holder.tvAreaName.setText(area.name);

        if (position==count-1)
        {
            holder.tvAreaName.setTextColor(ContextCompat.getColor (fragmentRef.get().getActivity(), R.color.light_gray));
            holder.tvArrow.setVisibility(View.GONE);
        }
        else
        {
            holder.tvAreaName.setTextColor(ContextCompat.getColor (fragmentRef.get().getActivity(), R.color.colorAccent_light));
            holder.tvArrow.setVisibility(View.VISIBLE);
        }
        // Only the first crumb gets a 7 dp left margin and only the last gets a 7 dp right margin,
        // so a single crumb gets both.
        if (holder.tvAreaName.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.tvAreaName.getLayoutParams();
            lp.leftMargin = position == 0 ? DisplayUtils.dpToPx(fragmentRef.get().getActivity(), 7) : 0;
            lp.rightMargin = position == count- 1 ? DisplayUtils.dpToPx(fragmentRef.get().getActivity(), 7) : 0;
            holder.tvAreaName.setLayoutParams(lp);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    public static class ViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder {

        @BindView(R.id.tv_area_name)
        public TextView tvAreaName;

        @BindView(R.id.tv_arrow)
        public TextView tvArrow;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view)
        {
            // Tapping a crumb other than the current selection calls popToArea with its area;
            // tapping the last one does nothing.
            SelectAreaHeaderSubItem item=(SelectAreaHeaderSubItem)adapter.getItem(getAdapterPosition());

            if (item.fragmentRef.get().selectedAreas != null && item.fragmentRef.get().selectedAreas.size() > 0
                    && item.fragmentRef.get().selectedAreas.get(item.fragmentRef.get().selectedAreas.size() - 1).id != item.area.id )
            {
                item.fragmentRef.get().popToArea(item.area.id);
            }
        }
    }
}
