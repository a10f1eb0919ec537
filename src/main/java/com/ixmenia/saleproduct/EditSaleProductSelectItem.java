/*
 * Supplies one row of a sectioned flexible-adapter list in the sale-product editor: a title on the
 * left, a value on the right and a divider below. The item keeps only a weak reference to the
 * owning EditSaleProductFragment. Binding reads the chosen category names from it, and clicking
 * reads the chosen categories from it. Only the row at adapter position 1 gets content and click
 * behaviour: its click opens SelectCategoryFragment through the app's NavigationFragment. Any
 * other position falls back to the base holder's click handling.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.SelectCategoryFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class EditSaleProductSelectItem extends SectionableItem {

    /**
     * Weak, so a list item that outlives its screen does not keep the fragment reachable. Each
     * get() needs the fragment to still exist.
     */
    private WeakReference<EditSaleProductFragment> listenerRef;

    public EditSaleProductSelectItem(CommonSectionHeaderItem header,
                               EditSaleProductFragment listener) {
        super(header);
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_value_right;
    }

    public ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        return new ViewHolder(itemView, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder,
                               int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, final ViewHolder holder,
                               int position, List payloads) {
        // Content is filled only for position 1. At any other position the holder keeps whatever
        // its constructor or an earlier bind left in it.
        if (position == 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivFlag.getLayoutParams();
            // Zero width and margin collapse the flag icon that the constructor sized to 16dp, so
            // the title starts at the row's left edge.
            params.width = 0;
            params.leftMargin = 0;
            holder.ivFlag.setLayoutParams(params);
            holder.tvTitle.setText("类别");

            String names = listenerRef.get().getCategoryNames();
            // Null and empty names both count as no selection. The row then shows a placeholder
            // prompt in lighter gray instead of the names in dark gray.
            if (names != null && names.length() > 0) {
                holder.tvValue.setText(names);
                holder.tvValue.setTextColor(Color.DKGRAY);
            }
            else {
                holder.tvValue.setText("请选择商品类别");
                holder.tvValue.setTextColor(Color.GRAY);
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public boolean isDraggable(int position) {
        return true;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_flag)
        public RoundedImageView ivFlag;

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_value)
        public TextView tvValue;

        @BindView(R.id.spliter_h)
        public View spliterH;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            // Views must be bound before the styling below touches tvTitle, ivFlag and spliterH.
            super(view, adapter);
            ButterKnife.bind(this, view);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTitle.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent_light));

            // A 16dp square icon, e.g. 48x48px on a 3x density screen.
            int size = DisplayUtils.dpToPx(view.getContext(), 16f);
            ivFlag.getLayoutParams().width = size;
            ivFlag.getLayoutParams().height = size;
            spliterH.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Activity activity = (Activity) view.getContext();
            MyApplication app = (MyApplication) activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = navigationFragment.getCurrentManager();

            if (position == 1) {
                EditSaleProductSelectItem item = (EditSaleProductSelectItem) adapter.getItem(getAdapterPosition());

                String fragmentTag = SelectCategoryFragment.class.getName();
                // Reuses the fragment already registered under its class-name tag in the current
                // manager, or else creates a new one. Either way its arguments are replaced below.
                Fragment fragment = manager.findFragmentByTag(fragmentTag);
                if (fragment == null) {
                    fragment = new SelectCategoryFragment();
                }

                Bundle data = new Bundle();
                // The arguments give the category picker the tag of the fragment that opened it, a
                // root id of 0, the row position as tag, and the owner's current category
                // collection, cast to Serializable for the Bundle.
                data.putString("fragment_tag", EditSaleProductFragment.class.getName());
                data.putInt("root_id", 0);
                data.putInt("tag", position);
                data.putSerializable("categories", (Serializable) item.listenerRef.get().categories);
                fragment.setArguments(data);
                navigationFragment.pushFragment(fragment, fragmentTag, true);
            } else {
                super.onClick(view);
            }
        }
    }
}
