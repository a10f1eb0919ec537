/*
 * Provides the tappable rows of the trade lead edit screen that show a chosen value and open a
 * picker. The adapter position decides everything. In bindViewHolder it selects the title, the
 * icon and the value, read from the owning fragment's tradeLeadData or areas list. In onClick it
 * selects which fragment to push through the NavigationFragment, and with which arguments.
 * Positions 1, 10 and 11 open SelectSystemDataFragment with types 1, 2 and 3, position 8 opens
 * SelectLocationFragment and position 9 opens SelectAreaFragment, each with the edit fragment's
 * class name and the row position.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.location.SelectLocationFragment;
import com.ixmenia.system.SelectAreaFragment;
import com.ixmenia.system.SelectSystemDataFragment;
import com.solbetec.area.Area;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class TradeleadEditSelectItem
        extends AbstractSectionableItem<TradeleadEditSelectItem.ViewHolder, CommonSectionHeaderItem> {

    /**
     * Weak reference to the edit fragment whose tradeLeadData and areas this row displays; every
     * use calls get() directly.
     */
    private WeakReference<TradeleadEditFragment> itemRef;
    /**
     * Last decoded icon, reused across binds of this item while it is still reachable and not
     * recycled.
     */
    private WeakReference<Bitmap>                flagBitmapRef;

    public TradeleadEditSelectItem(CommonSectionHeaderItem header, TradeleadEditFragment itemFragment) {
        super(header);
        this.itemRef = new WeakReference<>(itemFragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_value_right;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public boolean isDraggable(int position) {
        // Only the type row and the location row report themselves as draggable.
        return position == 1 || position == 8;
    }

    @Override
    public boolean isSwipeable(int position) {
        return false;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Stays -1 for any position the switch does not handle, which clears the icon further
        // down.
        int flagId = -1;

        switch(position){
            case 1:
                holder.tvTitle.setText("类别");
                flagId = R.drawable.publish_market_info_type;
                holder.tvValue.setText(itemRef.get().tradeLeadData.getString("type_name"));
                break;
            case 8:
                holder.tvTitle.setText("位置");
                flagId = R.drawable.publish_market_info_address;

                // Missing coordinates default to -181 and -91, just outside the valid ranges, so
                // they fail the check below and the row shows the prompt.
                float longitude = JsonUtils.getFloat(itemRef.get().tradeLeadData, "longitude", -181);
                float latitude = JsonUtils.getFloat(itemRef.get().tradeLeadData, "latitude", -91);
                // A point counts as set only when longitude is at least -180 and latitude at least
                // -90. When it is set, a non-empty address is shown; otherwise the raw pair is
                // shown, so 120.5 and 30.25 give "120.500000, 30.250000".
                if(!(longitude >= -180 && latitude >= -90)){
                    holder.tvValue.setText("选择货源位置");
                }else{
                    String address = itemRef.get().tradeLeadData.getString("address");
                    if(address != null && address.length() > 0)
                        holder.tvValue.setText(address);
                    else
                        holder.tvValue.setText(String.format("%f, %f", longitude, latitude));
                }
                break;
            case 9:
                holder.tvTitle.setText("区域");
                // A null or empty area list shows the prompt. Otherwise the names are joined with
                // single spaces in list order, so names A, B and C give "A B C".
                if(itemRef.get().areas == null || itemRef.get().areas.size() == 0){
                    holder.tvValue.setText("请选择区域");
                }else{
                    holder.tvValue.setText("");
                    String area_name = null;
                    for (Area area : itemRef.get().areas) {
                        area_name = area_name == null ? area.name : area_name + " " + area.name;
                    }
                    holder.tvValue.setText(area_name);
                }

                flagId = R.drawable.publish_market_info_area;
                break;
            case 10:
                holder.tvTitle.setText("提货");
                flagId = R.drawable.publish_market_info_deliver;
                holder.tvValue.setText(itemRef.get().tradeLeadData.getString("deliver_mode_name"));
                break;
            case 11:
                holder.tvTitle.setText("运输");
                flagId = R.drawable.publish_market_info_transport;
                holder.tvValue.setText(itemRef.get().tradeLeadData.getString("transport_mode_name"));
                break;
        }

        // The cached bitmap is used only while it is still reachable and not recycled. Otherwise
        // the icon is decoded again and cached weakly; a failed decode leaves the image view
        // unchanged.
        if(flagId > 0){
            if(flagBitmapRef != null && flagBitmapRef.get() != null && ! flagBitmapRef.get().isRecycled()){
                holder.ivFlag.setImageBitmap(flagBitmapRef.get());
            }else{
                flagBitmapRef = null;
                MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
                Bitmap bitmap = BitmapCache.loadResource(app.getResources(), flagId, 0, 0);
                if(bitmap != null){
                    holder.ivFlag.setImageBitmap(bitmap);
                    flagBitmapRef = new WeakReference<>(bitmap);
                }
            }
        }else{
            flagBitmapRef = null;
            holder.ivFlag.setImageBitmap(null);
        }

    }

    /**
     * Holds the row's views; its constructor styles them once and its click handler routes by
     * adapter position.
     */
    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_flag)
        public RoundedImageView ivFlag;
        @BindView(R.id.tv_title)
        public TextView         tvTitle;
        @BindView(R.id.tv_value)
        public TextView         tvValue;
        @BindView(R.id.spliter_h)
        public View             spliterH;

        public ViewHolder(View v, final FlexibleAdapter adapter) {
            super(v, adapter);
            ButterKnife.bind(this, v);

            // Title size, title colour, a 16dp square icon and a visible splitter are applied once
            // per holder, not on each bind.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTitle.setTextColor(ContextCompat.getColor(v.getContext(),R.color.colorAccent_light));

            int size = DisplayUtils.dpToPx(v.getContext(), 16);
            ivFlag.getLayoutParams().width = size;
            ivFlag.getLayoutParams().height = size;

            spliterH.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The position alone selects the picker, and a position without a case does nothing.
            int position = getAdapterPosition();

            Activity act = (Activity) v.getContext();
            MyApplication app = (MyApplication) act.getApplicationContext();

            // The navigation fragment is found in the activity. Its current manager is then
            // searched for a picker already registered under the same tag, so that picker can be
            // reused with fresh arguments.
            NavigationFragment navFragment = (NavigationFragment)(act.getFragmentManager()
                    .findFragmentById(R.id.navigation_fragment)
            );

            String tag;
            FragmentManager fm = navFragment.getCurrentManager();

            switch(position){
                case 1:
                    tag = SelectSystemDataFragment.class.getName();
                    SelectSystemDataFragment selectSystemDataFragment = (SelectSystemDataFragment)fm.findFragmentByTag(tag);
                    if(selectSystemDataFragment == null){
                        selectSystemDataFragment = new SelectSystemDataFragment();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_tag", TradeleadEditFragment.class.getName());
                    // Type 1 here, while the delivery and transport rows use types 2 and 3 and the
                    // unit buttons of the input rows use the position plus two.
                    bundle.putInt("type", 1);
                    bundle.putInt("tag", position);
                    selectSystemDataFragment.setArguments(bundle);
                    navFragment.pushFragment(selectSystemDataFragment, tag, true);
                    break;

                case 8:
                    tag = SelectLocationFragment.class.getName();
                    SelectLocationFragment selectLocationFragment = (SelectLocationFragment)fm.findFragmentByTag(tag);
                    if(selectLocationFragment == null){
                        selectLocationFragment = new SelectLocationFragment();
                    }

                    Bundle bundle1 = new Bundle();
                    bundle1.putString("fragment_tag", TradeleadEditFragment.class.getName());
                    // The picker starts from the member's coordinates held in MyApplication, not
                    // from the coordinates saved in the lead.
                    bundle1.putFloat("latitude", app.member.latitude);
                    bundle1.putFloat("longitude", app.member.longitude);
                    bundle1.putInt("tag", position);
                    selectLocationFragment.setArguments(bundle1);
                    navFragment.pushFragment(selectLocationFragment, tag, true);
                    break;
                case 9:
                    TradeleadEditSelectItem parent = (TradeleadEditSelectItem)adapter.getItem(getAdapterPosition());
                    // root_id is the id of the second-to-last area when more than one is selected,
                    // else 0. With three areas it is the id at index 1.
                    int area_id = 0;
                    if(parent.itemRef.get().areas != null && parent.itemRef.get().areas.size() > 1)
                        area_id = parent.itemRef.get().areas.get(parent.itemRef.get().areas.size() - 2).id;

                    tag = SelectAreaFragment.class.getName();
                    Fragment selectAreaFragment = fm.findFragmentByTag(tag);
                    if(selectAreaFragment == null){
                        selectAreaFragment = new SelectAreaFragment();
                    }

                    // The current areas list goes along with level 4; the cast needs the list's
                    // runtime class to be Serializable.
                    bundle = new Bundle();
                    bundle.putString("fragment_tag", TradeleadEditFragment.class.getName());
                    bundle.putInt("root_id", area_id);
                    bundle.putInt("level", 4);
                    bundle.putInt("tag", position);
                    bundle.putSerializable("areas", (Serializable)parent.itemRef.get().areas);
                    selectAreaFragment.setArguments(bundle);
                    navFragment.pushFragment(selectAreaFragment, tag, true);
                    break;
                case 10:
                    tag = SelectSystemDataFragment.class.getName();
                    SelectSystemDataFragment selectSystemDataFragment1 = (SelectSystemDataFragment)fm.findFragmentByTag(tag);
                    if(selectSystemDataFragment1 == null){
                        selectSystemDataFragment1 = new SelectSystemDataFragment();
                    }

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("fragment_tag", TradeleadEditFragment.class.getName());
                    bundle2.putInt("type", 2);
                    bundle2.putInt("tag", position);
                    selectSystemDataFragment1.setArguments(bundle2);
                    navFragment.pushFragment(selectSystemDataFragment1, tag, true);
                    break;
                case 11:
                    tag = SelectSystemDataFragment.class.getName();
                    SelectSystemDataFragment selectSystemDataFragment2 = (SelectSystemDataFragment)fm.findFragmentByTag(tag);
                    if(selectSystemDataFragment2 == null){
                        selectSystemDataFragment2 = new SelectSystemDataFragment();
                    }

                    Bundle bundle3 = new Bundle();
                    bundle3.putString("fragment_tag", TradeleadEditFragment.class.getName());
                    bundle3.putInt("type", 3);
                    bundle3.putInt("tag", position);
                    selectSystemDataFragment2.setArguments(bundle3);
                    navFragment.pushFragment(selectSystemDataFragment2, tag, true);
                    break;
            }
        }
    }
}
