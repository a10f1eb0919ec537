/*
 * Shows one message in the message list as a time label above a text bubble. Both have rounded
 * translucent backgrounds that are set once, when the holder is built. Each bind fills the two
 * texts and sets the row's layout height to measureItemHeight, which is a fixed 60 dp plus the
 * measured height of the message text.
 */
package com.ixmenia.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.DisplayUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageItem extends FlexibleItem<MessageItem.ViewHolder> {

    /**
     * Read for its send_time and message keys.
     */
    private JSONObject messageJson;

    public MessageItem(JSONObject messageJson) {
        this.messageJson = messageJson;
    }

    @Override
    public int getLayoutId() {
        return R.layout.message_item;
    }

    /**
     * The text is measured at 14 sp over the screen width less 56 dp. Example at density 2: 88 +
     * 32 = 120 px fixed, and 50 px of text gives 170 px.
     */
    public int measureItemHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int nonMessageHeight = DisplayUtils.dpToPx(context, 44.0F) + DisplayUtils.dpToPx(context, 16.0F);
        int textSize = DisplayUtils.spToPx(context, 14);
        int maxWidth = metrics.widthPixels - DisplayUtils.dpToPx(context, 56.0F);

        String text = messageJson.getString("message");
        int textHeight = DisplayUtils.measureTextHeight(text, textSize, maxWidth, 0);

        return nonMessageHeight + textHeight;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

        // Cleared first so that an unparseable send_time leaves the label empty rather than
        // showing the recycled row's time.
        holder.tvTime.setText(null);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(messageJson.getString("send_time"));
            String relativeTime = DisplayUtils.formatRelativeTime(date);
            holder.tvTime.setText(relativeTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.tvMessage.setText(messageJson.getString("message"));

        // Recomputed on every bind because the same holder is reused for messages of different
        // lengths.
        holder.itemView.getLayoutParams().height = measureItemHeight(holder.itemView.getContext());
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_time)
        public TextView tvTime;
        @BindView(R.id.tv_message)
        public TextView tvMessage;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Both backgrounds use a 4 dp corner radius. Because they are set in the constructor,
            // they stay on the views for every message the holder later shows.
            int radius = DisplayUtils.dpToPx(itemView.getContext(), 4.0F);
            int blackColor = ContextCompat.getColor(itemView.getContext(), R.color.material_translucent_black_600);
            Drawable drawable = DrawableUtils.createRoundRect((float) radius, blackColor);
            tvTime.setBackground(drawable);

            int whiteColor = ContextCompat.getColor(itemView.getContext(), R.color.material_translucent_white_600);
            drawable = DrawableUtils.createRoundRect((float) radius, whiteColor);
            tvMessage.setBackground(drawable);

            DisplayMetrics metrics = itemView.getResources().getDisplayMetrics();
            // Caps the bubble at the screen width less 40 dp so that long text wraps.
            tvMessage.setMaxWidth(metrics.widthPixels - DisplayUtils.dpToPx(itemView.getContext(), 40.0F));
        }
    }
}
