/*
 * Renders one home-list row with two side-by-side trade-category cells, and opens the matching
 * list screen when a cell is tapped. Both the content and the click target are chosen by the row's
 * adapter position, 4 through 7. bindViewHolder fills the left and right icon, title and subtitle
 * for that position. The holder's onClick then builds the arguments for that same position and
 * side, and pushes a list fragment onto the activity's NavigationFragment. The two position
 * switches must stay in step, and moving these rows in the list changes which labels and screens
 * appear.
 */
package com.ixmenia.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinListFragment;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;

import java.util.List;

public class ServicesItem extends AbstractHeaderItem{
    /**
     * Passes the given section header to the AbstractHeaderItem constructor.
     */
    public ServicesItem(CommonSectionHeaderItem headerItem) {
        super(headerItem);
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_services_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Positions other than 4 to 7 set nothing, so a recycled holder keeps whatever text and images
     * it showed before.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        switch (position){
            // Each case sets the left cell first, then the right cell. The labels set here must
            // match the categories onClick opens for the same position.
            case 4:
                holder.ivService.setImageResource(R.drawable.home_tradelead_device);
                holder.tvService.setText("设备");
                holder.tvServiceDetail.setText("二手/新设备供求信息");
                holder.ivServiceR.setImageResource(R.drawable.home_tradelead_steel);
                holder.tvServiceR.setText("钢铁");
                holder.tvServiceDetailR.setText("钢铁类供求信息");
                break;
            case 5:
                holder.ivService.setImageResource(R.drawable.home_tradelead_metal);
                holder.tvService.setText("有色金属");
                holder.tvServiceDetail.setText("有色金属类供求信息");
                holder.ivServiceR.setImageResource(R.drawable.home_tradelead_alloy);
                holder.tvServiceR.setText("铁合金");
                holder.tvServiceDetailR.setText("铁合金类供求信息");
                break;
            case 6:
                holder.ivService.setImageResource(R.drawable.home_tradelead_paper);
                holder.tvService.setText("纸");
                holder.tvServiceDetail.setText("纸分类供求信息");
                holder.ivServiceR.setImageResource(R.drawable.home_tradelead_plastic);
                holder.tvServiceR.setText("塑料");
                holder.tvServiceDetailR.setText("塑料类供求信息");
                break;
            case 7:
                holder.ivService.setImageResource(R.drawable.home_tradelead_logistics);
                holder.tvService.setText("物流");
                holder.tvServiceDetail.setText("物流类供求信息");
                holder.ivServiceR.setImageResource(R.drawable.home_tradelead_bidding);
                holder.tvServiceR.setText("招标信息");
                holder.tvServiceDetailR.setText("钢厂招标信息");
                break;
        }
    }

    /**
     * Creates the typed holder, which the generic bindViewHolder below relies on for its cast.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * Only the two cell containers are clickable; the icons and texts inside them are only filled
     * during bind.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.ll_service)
        public LinearLayout llService;
        @BindView(R.id.iv_service)
        public ImageView ivService;
        @BindView(R.id.tv_service)
        public TextView tvService;
        @BindView(R.id.tv_service_detail)
        public TextView tvServiceDetail;
        @BindView(R.id.ll_service_r)
        public LinearLayout llServiceR;
        @BindView(R.id.iv_service_r)
        public ImageView ivServiceR;
        @BindView(R.id.tv_service_r)
        public TextView tvServiceR;
        @BindView(R.id.tv_service_detail_r)
        public TextView tvServiceDetailR;

        public ViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            ButterKnife.bind(this, itemView);
            // Both containers report to this holder's onClick, which tells them apart by identity.
            llService.setOnClickListener(this);
            llServiceR.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row's current position selects the category, matching the labels bindViewHolder
            // set for that position.
            int position = getAdapterPosition();
            // Requires the view's context to be an Activity whose fragment manager holds the
            // navigation fragment under this id. If that fragment is missing, navigationFragment
            // is null and the push calls below throw NullPointerException.
            NavigationFragment navigationFragment = (NavigationFragment)
                    ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment);

            if (v == llService) {
                if(position == 4){ // 设备
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    // The category object carries an id, a display text and a child count. The
                    // trade-lead branches differ only in these three values; for example, the left
                    // cell at position 4 gives id 4 with 14 children.
                    JSONObject category = new JSONObject();
                    category.put("id",4);
                    category.put("text","设备");
                    category.put("children_count", 14);
                    Bundle bundle = new Bundle();
                    // Every trade-lead screen opened here gets an empty keyword, the category as a
                    // Serializable, and false under the "swichable" key.
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    // The fragment's class name serves as the tag of each pushed screen.
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 5){ // 有色金属
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",2);
                    category.put("text","有色金属");
                    category.put("children_count", 11);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 6){ // 纸
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",404);
                    category.put("text","纸");
                    category.put("children_count", 3);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 7){ // 物流
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",5);
                    category.put("text","物流");
                    category.put("children_count", 3);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }
            }else if(v == llServiceR){
                if(position == 4){ // 钢铁
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",1);
                    category.put("text","钢铁");
                    category.put("children_count",25);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 5){ // 铁合金
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",3);
                    category.put("text","铁合金");
                    category.put("children_count",8);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 6){ // 塑料
                    String tag = TradeleadListFragment.class.getName();
                    TradeleadListFragment fragment = new TradeleadListFragment();
                    JSONObject category = new JSONObject();
                    category.put("id",405);
                    category.put("text","塑料");
                    category.put("children_count", 5);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", "");
                    bundle.putSerializable("category", category);
                    bundle.putBoolean("swichable", false);
                    fragment.setArguments(bundle);
                    navigationFragment.pushFragment(fragment, tag);
                }else if(position == 7){ // 招标信息
                    // Position 7 on the right opens a bulletin list instead, with an empty
                    // keyword, type 2 and no category.
                    String tag = BulletinListFragment.class.getName();
                    BulletinListFragment fragment = new BulletinListFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("keyword", "");
                    arguments.putInt("type", 2);
                    fragment.setArguments(arguments);
                    navigationFragment.pushFragment(fragment, tag);
                }
            }else {
                // Taps from any other view fall back to FlexibleViewHolder's default click
                // handling.
                super.onClick(v);
            }
        }
    }
}
