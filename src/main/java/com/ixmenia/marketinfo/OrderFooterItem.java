/*
 * Renders the footer row of one order in a FlexibleAdapter list: the category count, the total fee
 * and, while the order is unpaid, cancel and pay buttons. Cancel asks for confirmation, sends a
 * cancel request on the thread pool and removes three rows ending at this one. Pay runs the Alipay
 * SDK on a new thread. On success it marks the order as status 2, appends its categories to the
 * member's purchased list and rebinds the row on the main thread.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderFooterItem extends FlexibleItem {
    /**
     * Public so the click handlers can reach it through the adapter item. A successful payment
     * writes order_status back into this object.
     */
    public JSONObject orderData;
    public OrderFooterItem(JSONObject orderData) {
        this.orderData = orderData;
    }
    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_order_footer_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Requires purchase_categories to be present; for example "3,7,9" splits into three
        // entries and the label reads 3 categories.
        String[] categoryArray = orderData.getString("purchase_categories").split(",");
        int categoryCount = categoryArray == null ? 0 : categoryArray.length;
        // The label ends with the currency sign, and tvMoney carries the amount beside it.
        holder.tvTotal.setText(String.format("共%d个栏目 合计: ¥", categoryCount));
        // The fee is formatted to two decimals, for example 12.5 becomes "12.50".
        holder.tvMoney.setText(String.format("%.2f", orderData.getFloat("total_fee")));
        // Both branches set every visibility and height because holders are recycled and may still
        // carry the other state. Status above 1 collapses the action bar and shrinks the row to
        // 40dp; otherwise a 50dp action bar sits inside a 90dp row.
        if (orderData.getIntValue("order_status") > 1) {
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnPay.setVisibility(View.GONE);
            holder.llAction.getLayoutParams().height = 0;
            holder.itemView.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 40.0F);
        } else {
            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnPay.setVisibility(View.VISIBLE);
            holder.llAction.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 50.0F);
            holder.itemView.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 90.0F);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    /**
     * Fields are filled by the generated OrderFooterItem$ViewHolder_ViewBinding when
     * ButterKnife.bind runs.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_total)
        public TextView tvTotal;
        @BindView(R.id.tv_money)
        public TextView tvMoney;
        @BindView(R.id.btn_cancel)
        public Button btnCancel;
        @BindView(R.id.btn_pay)
        public Button btnPay;
        @BindView(R.id.ll_action)
        public LinearLayout llAction;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Pay gets a red stroke and cancel a dark gray one. Each state list pairs a
            // transparent-filled drawable with one filled in translucent black.
            int paddingH = DisplayUtils.dpToPx(itemView.getContext(), 4.0F);
            GradientDrawable gd_enabled = DrawableUtils.createStrokedRect(paddingH, Color.TRANSPARENT, 1, 0xFFE5252D);
            GradientDrawable gd_disabled = DrawableUtils.createStrokedRect(paddingH, ContextCompat.getColor(itemView.getContext(), R.color.material_translucent_black_200), 1, 0xFFE5252D);
            btnPay.setBackground(DrawableUtils.createStateList(gd_enabled, gd_disabled));
            // The holder itself is the listener for both buttons, so their clicks arrive in
            // onClick below.
            btnPay.setOnClickListener(this);
            gd_enabled = DrawableUtils.createStrokedRect(paddingH, Color.TRANSPARENT, 1, Color.DKGRAY);
            gd_disabled = DrawableUtils.createStrokedRect(paddingH, ContextCompat.getColor(itemView.getContext(), R.color.material_translucent_black_200), 1, Color.DKGRAY);
            btnCancel.setBackground(DrawableUtils.createStateList(gd_enabled, gd_disabled));
            btnCancel.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The position is captured at click time and reused later by the dialog callback and
            // the payment completion. The cast assumes this position holds a footer item.
            final int position = getAdapterPosition();
            final OrderFooterItem item = (OrderFooterItem)adapter.getItem(position);
            // The activity is held weakly so the dialog callback and the payment thread do not
            // keep it alive. Each of them returns early once it has been collected.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity)(v.getContext()));
            if (v == btnCancel) {
                AlertDialogFragment dlg = new AlertDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("message", "确实取消该订单吗？");
                bundle.putSerializable("negative_title", "放弃");
                bundle.putSerializable("positive_title", "确定");
                dlg.setArguments(bundle);
                dlg.setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activityRef == null || activityRef.get() == null) {
                            return;
                        } else if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        DeviceToken token = DeviceToken.load();
                        // With no stored device token, an empty string is sent.
                        final String resolvedToken = token == null ? "" : token.deviceToken;

                        final int id = item.orderData.getIntValue("id");
                        MyApplication appContext = (MyApplication)activityRef.get().getApplicationContext();
                        final String url = String.format("%sapi/Order/CancelInfoOrder", appContext.getApiBaseUrl());
                        Map<String, String> params = new HashMap<String, String>();
                        // If member is null, the exception is printed and the request still goes
                        // out, with no parameters because member_id is put first.
                        try {
                            params.put("member_id", Long.toString(appContext.member.memberId));
                            params.put("id", Integer.toString(id));
                            params.put("device_type", "1");
                            params.put("device_token", resolvedToken);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params)
                                .setUserAgent(DeviceInfo.describeDevice());
                        // The response is ignored. The rows are removed right after the request is
                        // queued, without waiting for the server. For example, a footer at
                        // position 5 removes positions 3, 4 and 5.
                        new HttpTask() {
                            @Override
                            protected void onPostExecute(HttpTask.HttpResponse httpRes) {
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

                        // Drop the order's header, body and footer rows
                        adapter.removeRange(position - 2, 3);
                    }
                });
                dlg.show(activityRef.get().getFragmentManager(), AlertDialogFragment.class.getName());
            } else if (v == btnPay) {
                // payV2 blocks until the payment flow ends, so it runs on a fresh thread rather
                // than the main thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public  void run() {
                        if (activityRef == null || activityRef.get() == null) {
                            return;
                        }
                        PayTask alipay = new PayTask(activityRef.get());
                        Map<String, String> result = alipay.payV2(item.orderData.getString("order_string"), true);
                        // An empty result or a result without resultStatus ends the flow quietly.
                        if (result == null || result.size() <= 0 || !result.containsKey("resultStatus")) {
                            return;
                        }
                        int resultStatus = Integer.valueOf(result.get("resultStatus"));
                        // Only status 9000 counts as success. Any other value leaves the order and
                        // the row untouched.
                        if (resultStatus == 9000) {
                            // Setting status 2 makes the next bind of this footer take the branch
                            // that hides both buttons.
                            item.orderData.put("order_status", 2);
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activityRef.get(), "会员购买成功", Toast.LENGTH_SHORT).show();
                                    String purchaseCategories = item.orderData.getString("purchase_categories");
                                    MyApplication appContext = (MyApplication)activityRef.get().getApplicationContext();
                                    // A non-empty list is extended with a comma, for example "1,2"
                                    // plus "5,6" gives "1,2,5,6". Otherwise the order's categories
                                    // replace the list.
                                    if (appContext.member.purchasedCategoryIds != null && appContext.member.purchasedCategoryIds.length() > 0) {
                                        appContext.member.purchasedCategoryIds += String.format(",%s", purchaseCategories);
                                    } else {
                                        appContext.member.purchasedCategoryIds = purchaseCategories;
                                    }
                                    // Rebinding at the saved position reruns bindViewHolder, which
                                    // now collapses the action bar.
                                    adapter.notifyItemChanged(position);
                                }
                            }, 200);
                        }
                    }
                };
                Thread thread = new Thread(payRunnable);
                thread.start();
            } else {
                // Clicks on any other view go to FlexibleViewHolder's default handling.
                super.onClick(v);
            }
        }

    }
}
