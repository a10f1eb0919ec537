package com.ixmenia.search;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.util.List;

/**
 * One removable search term in the shop search bar. A tap goes to the adapter's item click
 * listener, which removes the term. The label is exactly measureWidth wide, so the bar can sum
 * the widths of labels that are not laid out.
 */
public class KeywordLabelItem extends FlexibleItem<KeywordLabelItem.ViewHolder> {
    private String keyword;

    public KeywordLabelItem(String keyword) {
        super();
        this.keyword = keyword;
    }

    private String getLabel() {
        return keyword + " ×";
    }

    /**
     * The label text at 12sp plus 8dp of padding on each side.
     */
    public int measureWidth(Context context) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(DisplayUtils.spToPx(context, 12));
        int horPadding = DisplayUtils.dpToPx(context, 8) * 2;
        return (int) (textPaint.measureText(getLabel()) + 0.5f) + horPadding;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_keyword_label_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        int padding = DisplayUtils.dpToPx(context, 8);
        holder.tvKeyword.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.spToPx(context, 12));
        holder.tvKeyword.setPadding(padding, 0, padding, 0);
        holder.tvKeyword.setTextColor(Color.WHITE);
        holder.tvKeyword.setSingleLine(true);
        holder.tvKeyword.setText(getLabel());
        holder.itemView.getLayoutParams().width = measureWidth(context);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        public TextView tvKeyword;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            tvKeyword = (TextView) view.findViewById(R.id.tv_keyword);
        }
    }
}
