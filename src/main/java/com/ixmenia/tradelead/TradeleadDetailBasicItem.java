/*
 * Renders the basic facts of one trade lead as a detail-page row under a gallery header: area,
 * category, relative publish time, trade type, price with unit, and delivery and transport modes.
 * The item holds no lead of its own. Each bind reads the tradelead JSON from the detail fragment
 * given at construction, through a weak reference, and maps numeric codes to labels with
 * CodeLabels.
 */
package com.ixmenia.tradelead;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.chat.CodeLabels;
import com.ixmenia.commonitem.GalleryHeaderItem;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TradeleadDetailBasicItem extends SectionableItem<GalleryHeaderItem, TradeleadDetailBasicItem.ViewHolder> {

    /**
     * Held weakly so the row does not pin the fragment. Bind dereferences it without a null check,
     * so the fragment must still be alive whenever the row is bound.
     */
    private WeakReference<TradeleadDetailFragment> detailFragment = null;

    public TradeleadDetailBasicItem(GalleryHeaderItem header, TradeleadDetailFragment detailFragment) {

        super(header);
        this.detailFragment = new WeakReference<TradeleadDetailFragment>(detailFragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_detail_basic_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

        // 地区
        String areaName = JsonUtils.getString(detailFragment.get().tradelead, "full_area_name", "");
        // Commas between area levels are removed, so A,B,C shows as ABC; the category levels below
        // are joined with spaces instead.
        areaName = areaName.replace(",", "");
        holder.tvArea.setText(areaName);

        // 品类
        String name = JsonUtils.getString(detailFragment.get().tradelead, "full_class_name", "");
        name = name.replace(",", " ");
        holder.tvCategory.setText(name);

        // 发布时间
        name = JsonUtils.getString(detailFragment.get().tradelead, "create_date");
        // The publish time must match yyyy-MM-dd HH:mm:ss. A parse failure is caught and printed,
        // and the text view keeps whatever it showed before.
        if(name != null && name.length() > 0) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(name);

                String createDate = DisplayUtils.formatRelativeTime(date);
                holder.tvPublishTime.setText(createDate);

            } catch(Throwable t) {
                t.printStackTrace();
            }
        }

        // 类型
        if(detailFragment.get().tradelead.containsKey("type")) {
            int type = detailFragment.get().tradelead.getIntValue("type");
            holder.tvType.setText(CodeLabels.getTradeTypeName(type));
        }

        // 价格
        String price = null;
        // Type, price, delivery and transport are set only when their key is present; otherwise
        // the view keeps its earlier text.
        if(detailFragment.get().tradelead.containsKey("price")) {
            price = String.format("¥%d", detailFragment.get().tradelead.getIntValue("price"));
            name = JsonUtils.getString(detailFragment.get().tradelead, "price_unit_name");
            if(name != null && name.length() > 0) {
                // With price 120 and unit kg the text is ¥120元/kg; with no unit name only ¥120 is
                // shown.
                price += String.format("元/%s", name);
            }
            holder.tvPrice.setText(price);
        }

        // 交货方式
        if(detailFragment.get().tradelead.containsKey("deliver_mode")) {
            int deliverMode = detailFragment.get().tradelead.getIntValue("deliver_mode");
            holder.tvDeliver.setText(CodeLabels.getDeliveryMethodName(deliverMode));
        }

        //　运输方式
        if(detailFragment.get().tradelead.containsKey("transport_mode")) {
            int transportMode = detailFragment.get().tradelead.getIntValue("transport_mode");
            holder.tvTransport.setText(CodeLabels.getShippingMethodName(transportMode));
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_category)
        public TextView tvCategory;

        @BindView(R.id.tv_publish_time)
        public TextView tvPublishTime;

        @BindView(R.id.tv_price)
        public TextView tvPrice;

        @BindView(R.id.tv_type)
        public TextView tvType;

        @BindView(R.id.tv_transport)
        public TextView tvTransport;

        @BindView(R.id.tv_deliver)
        public TextView tvDeliver;

        @BindView(R.id.tv_area)
        public TextView tvArea;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }
}
