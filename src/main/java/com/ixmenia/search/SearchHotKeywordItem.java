/*
 * Shows one hot-keyword chip in the search list, built from a JSON object and placed under a
 * SearchHeaderItem. Binding sets the keyword text and places it inside a FrameLayout 36dp high.
 * The alignment flags push the text left, right or to the centre, and the last keyword of its
 * header gets extra bottom space. Tapping the chip reads type, keyword, category and result count
 * from the JSON and hands them to SearchFragment.openCategoryPage.
 */
package com.ixmenia.search;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSubItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchHotKeywordItem extends AbstractSubItem {
    /**
     * Holds the record for this keyword. fastjson's getIntValue yields 0 for a missing key and
     * getString yields null, so absent fields reach openCategoryPage as 0 or null.
     */
    private JSONObject keywordData = null;
    private FlexibleAdapter adapter = null;
    private WeakReference<SearchFragment> listener;

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            Context context = itemView.getContext();
            // The background is a ripple with 4dp corners, showing the light main background at
            // rest and grey when pressed.
            int radius = DisplayUtils.dpToPx(context, 4.0F);
            int colorNormal = ContextCompat.getColor(context, R.color.main_background_light);
            int colorPressed = ContextCompat.getColor(context, R.color.material_color_grey_200);
            tvTitle.setBackground(DrawableUtils.createRipple(colorNormal, colorPressed, radius));
        }

        @Override
        public void onClick(View view) {
            int position = this.getFlexibleAdapterPosition();
            // The holder resolves its item by current adapter position, so a recycled holder opens
            // the keyword it now shows.
            SearchHotKeywordItem item = (SearchHotKeywordItem)adapter.getItem(position);

            if (item != null && item.listener.get() != null) {
                int type = item.keywordData.getIntValue("type");
                String keyword = item.keywordData.getString("keyword");
                int categoryID = item.keywordData.getIntValue("category_id");
                int resultCount = item.keywordData.getIntValue("result_count");
                String categoryName = item.keywordData.getString("category_name");
                String fullCategoryIDs = item.keywordData.getString("full_category_ids");
                String fullCategoryNames = item.keywordData.getString("full_category_name");

                item.listener.get().openCategoryPage(type, resultCount, categoryID, categoryName, keyword, fullCategoryIDs, fullCategoryNames);
            }
        }
    }

    /**
     * Returned as this item's span size; it is set from the constructor's headerIndex argument.
     */
    public int viewType = 0;

    /**
     * Alignment of the text within the chip's frame, set from outside after construction; if both
     * flags are true, alignLeft wins because it is tested first.
     */
    public boolean alignLeft = false;
    public boolean alignRight = false;
    /**
     * Position of this keyword within its header, compared with the header's itemCount to find the
     * last one.
     */
    public int index = 0;
    /**
     * Pixel gap used as the left or right margin of an aligned chip and as extra bottom space on
     * the last chip.
     */
    private int margin = 0;

    public SearchHotKeywordItem(SearchHeaderItem header, SearchFragment lis, JSONObject data, int headerIndex, int leftRightLeft, int idx){
        super(header);
        listener = new WeakReference<>(lis);
        keywordData = data;
        viewType = headerIndex;
        margin = leftRightLeft;
        index = idx;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_hot_keyword_item;
    }

    @Override
    public int getSpanSize(int layoutId, int position) {
        return viewType;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter
            adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindKeywordText(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindKeywordText(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if (this.adapter == null)
            this.adapter = adapter;

        String keyword = keywordData.getString("keyword");

        holder.tvTitle.setText(keyword);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.tvTitle.getLayoutParams();

        // Each branch writes both side margins because holders are recycled; leaving one untouched
        // could keep a margin from a chip bound earlier.
        if (alignLeft)
        {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.leftMargin = margin;
            params.rightMargin = 0;
        }
        else if (alignRight)
        {
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.leftMargin = 0;
            params.rightMargin = margin;
        }
        else
        {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.leftMargin = 0;
            params.rightMargin = 0;
        }

        // The text's parent must be a FrameLayout, since both the cast here and the params cast
        // above assume it.
        FrameLayout layout = (FrameLayout)holder.tvTitle.getParent();

        // the last row gets extra bottom spacing
        if (index == ((SearchHeaderItem)this.getHeader()).itemCount - 1) {
            // The frame grows by margin and the bottom-aligned text rises by the same amount. For
            // example, at 3x density with margin 30, the frame is 108 + 30 = 138px and the text
            // sits 30px above the frame's bottom.
            layout.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 36.0F) + margin;
            params.bottomMargin = margin;
        }
        else {
            // Other chips reset height and bottom margin because a recycled holder may last have
            // shown the final chip.
            layout.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 36.0F);
            params.bottomMargin = 0;
        }

        // Writing the params back makes the text view take the changed gravity and margins.
        holder.tvTitle.setLayoutParams(params);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }
}
