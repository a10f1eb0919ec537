/*
 * Renders the header row of one order in a FlexibleAdapter list. It shows the order number and a
 * status label read from the order's JSONObject. The view holder only binds its views;
 * bindViewHolder fills them each time the adapter shows the row.
 */
package com.ixmenia.marketinfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.util.List;

public class OrderHeaderItem extends FlexibleItem {
    /**
     * Read on every bind, so changes made to this object appear on the next rebind of the row.
     */
    private JSONObject orderData;

    public OrderHeaderItem(JSONObject orderData) {
        this.orderData = orderData;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_order_header_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // The field named tvShopName holds the order number here, for example "订单号: 2019" for
        // order_no "2019".
        holder.tvShopName.setText(String.format("订单号: %s", orderData.getString("order_no")));
        // Status 1 shows the pending-payment label and 2 the success label. Any other status sets
        // no text in this method. getIntValue yields 0 for a missing key, which falls into that
        // same case.
        switch (orderData.getIntValue("order_status")) {
            case 1:
                holder.tvStatus.setText("待付款");
                break;
            case 2:
                holder.tvStatus.setText("交易成功");
                break;
            default:
                break;
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_shop)
        public RoundedImageView ivShop;
        @BindView(R.id.tv_shop_name)
        public TextView tvShopName;
        @BindView(R.id.tv_status)
        public TextView tvStatus;

        /**
         * ButterKnife.bind runs the generated binding, which fills the three public fields.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }
}
