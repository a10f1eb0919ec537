/*
 * A selectable charge option cell in the VIP charge list, built from one JSON object that holds
 * text, price and a selected flag. bindViewHolder draws the name and monthly price, chooses a
 * highlighted or plain outlined background from the flag, and sizes the row from the measured
 * text. The holder's onClick toggles the same flag in the JSON, repaints at once and asks the
 * owning VipChargeFragment to recompute its total. Because the JSON object is shared, a later
 * rebind shows the toggled state.
 */
package com.ixmenia.usercenter.vip;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChargeCategoryItem extends AbstractSectionableItem<ChargeCategoryItem.ViewHolder, ChargeCategoryHeaderItem> {
    private JSONObject data;
    public boolean expanded;
    /**
     * Held weakly so the item does not keep the fragment alive; clicks are ignored once the
     * fragment is collected.
     */
    private WeakReference<VipChargeFragment> fragmentRef;
    public ChargeCategoryItem(ChargeCategoryHeaderItem header, JSONObject data, VipChargeFragment fragment) {
        super(header);
        this.data = data;
        this.expanded = false;
        this.fragmentRef = new WeakReference<VipChargeFragment>(fragment);
    }

    @Override
    public boolean isLastItem(int i) {
        return expanded;
    }

    @Override
    public int getLayoutId() {
        return R.layout.uc_vip_charge_category_item;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        return 1;
    }

    /**
     * Returns 28 dp plus the height of the text wrapped to a width of a quarter of (screen width
     * minus 40 dp), minus a further 8 dp. At 1080 px wide and 3 px per dp: (1080 − 120) / 4 = 240,
     * the text width is 240 − 24 = 216 px, and the result is 84 px plus the wrapped text height at
     * 14 sp.
     */
    public int getTextHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int h = DisplayUtils.dpToPx(context, 28.0F);
        int contentWidth = (displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 40.0F)) / 4;
        int textWidth = contentWidth - DisplayUtils.dpToPx(context, 8.0F);
        int textSize = DisplayUtils.spToPx(context, 14);
        int textHeight = DisplayUtils.measureTextHeight(data.getString("text"), textSize, textWidth, 0);
        return h + textHeight;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.tvName.setText(data.getString("text"));
        holder.tvPrice.setText(String.format(String.format("¥%.2f元/月", data.getFloat("price"))));
        int corner = DisplayUtils.dpToPx(holder.itemView.getContext(), 4.0F);
        int lineWidth = DisplayUtils.dpToPx(holder.itemView.getContext(), 1.0F);
        int lineColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.main_background_light);
        // Any positive selected value counts as selected, and fastjson's getIntValue reads a
        // missing key as 0.
        if (data.getIntValue("selected") > 0) {
            holder.itemView.setBackground(DrawableUtils.createStrokedRect(corner, 0x22F57C00, lineWidth, 0xFFF57C00));
        } else {
            holder.itemView.setBackground(DrawableUtils.createStrokedRect(corner, Color.WHITE, lineWidth, lineColor));
        }

        Context context = holder.itemView.getContext();
        // Expanded rows add 16 dp to getTextHeight and other rows add 8 dp, written into the
        // existing layout params object.
        if (expanded) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = getTextHeight(context) + DisplayUtils.dpToPx(context, 16.0F);
        } else {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = getTextHeight(context) + DisplayUtils.dpToPx(context, 8.0F);
        }
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.tv_price) public TextView tvPrice;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            ChargeCategoryItem item = (ChargeCategoryItem)adapter.getItem(position);
            // Returns before toggling when the item lookup fails or the fragment is gone, so the
            // flag never changes without updateTotal running.
            if (item == null || item.fragmentRef.get() == null) {
                return;
            }

            int corner = DisplayUtils.dpToPx(itemView.getContext(), 4.0F);
            int lineWidth = DisplayUtils.dpToPx(itemView.getContext(), 1.0F);
            // The JSON flag is updated first and the background is repainted directly, without
            // notifying the adapter, using the same two drawables that bindViewHolder builds.
            if (item.data.getIntValue("selected") > 0) {
                item.data.put("selected", 0);
                int lineColor = ContextCompat.getColor(itemView.getContext(), R.color.main_background_light);
                itemView.setBackground(DrawableUtils.createStrokedRect(corner, Color.WHITE, lineWidth, lineColor));
            } else {
                item.data.put("selected", 1);
                itemView.setBackground(DrawableUtils.createStrokedRect(corner, 0x22F57C00, lineWidth, 0xFFF57C00));
            }

            // Runs after the flag change so the fragment sees the new selection when it
            // recomputes.
            item.fragmentRef.get().updateTotal();
        }
    }
}
