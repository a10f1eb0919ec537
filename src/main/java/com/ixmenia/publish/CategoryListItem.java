/*
 * A full-width row for one leaf category held as a JSON object, showing only the category text.
 * When the holder is created, the flag image is collapsed to zero width and the value text is
 * cleared once. A tap sends a member whose id is zero or less to login, and otherwise opens the
 * trade lead editor with a new record seeded from the category. The adapter seen at the first bind
 * is kept for the last-row check.
 */
package com.ixmenia.publish;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.tradelead.TradeleadEditActivity;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.util.List;

public class CategoryListItem extends FlexibleItem {

    private JSONObject data;
    /**
     * This field is set on the first bind and read by isLastItem, so that check needs the item to
     * have been bound at least once.
     */
    private FlexibleAdapter adapter = null;

    public CategoryListItem(JSONObject data) {
        this.data = data;
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_flag)
        public RoundedImageView ivFlag;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_value)
        public TextView tvValue;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The flag keeps a 7 dp left margin but gets zero width. Its layout params must be
            // RelativeLayout.LayoutParams, or this cast fails.
            RelativeLayout.LayoutParams rlps = (RelativeLayout.LayoutParams)ivFlag.getLayoutParams();
            rlps.width = 0;
            rlps.leftMargin = DisplayUtils.dpToPx(ivFlag.getContext(), 7.0f);
            ivFlag.setLayoutParams(rlps);
            tvValue.setText("");
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            Activity activity = (Activity) view.getContext();
            MyApplication myApplication = (MyApplication) activity.getApplicationContext();

            // Inside this static holder, adapter is the holder's own inherited field, not the
            // item's field of the same name.
            CategoryListItem item = (CategoryListItem)adapter.getItem(position);
            if(item != null) {
                if (item.data != null) {
                    if(myApplication.member.memberId <= 0) {
                        Intent intent = new Intent(activity, LoginOverlayerActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    } else {
                        Intent intent = new Intent(activity, TradeleadEditActivity.class);
                        // The new record gets the category id and text plus fixed defaults: type
                        // and both modes 1, price and weight 0, unit code 15 with its unit names,
                        // and no medias.
                        JSONObject data = new JSONObject();
                        data.put("class_id", item.data.getIntValue("id"));
                        data.put("class_name", item.data.getString("text"));
                        data.put("type", 1);
                        data.put("deliver_mode", 1);
                        data.put("transport_mode", 1);
                        data.put("price", 0);
                        data.put("weight", 0);
                        data.put("price_unit", 15);
                        data.put("price_unit_name", "元/吨");
                        data.put("weight_unit", 15);
                        data.put("weight_unit_name", "吨");

                        SharedPreferences preferences = myApplication.getSharedPreferences("login", 0);
                        // When no location was saved, the defaults -181 and -91 fall outside the
                        // valid longitude and latitude ranges.
                        float lng = preferences.getFloat("longitude", -181);
                        float lat = preferences.getFloat("latitude", -91);
                        data.put("latitude", lat);
                        data.put("longitude", lng);

                        JSONArray medias = new JSONArray();
                        data.put("medias", medias);

                        intent.putExtra("tradelead", data);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_value_right;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if(this.adapter == null) {
            this.adapter = adapter;
        }

        // data must not be null here, because this bind has no empty-state branch.
        holder.tvTitle.setText(data.getString("text"));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public boolean isFirstItem(int position) {
        return position == 0;
    }

    @Override
    public boolean isLastItem(int position) {
        // With 5 items only position 4 counts as last.
        return position == adapter.getItemCount()-1;
    }
}
