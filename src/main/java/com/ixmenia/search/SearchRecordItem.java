/*
 * Shows one search-result category record in the search list and decides where a tap on it leads.
 * Binding shows the record's category name and result count beside a hidden history icon, and the
 * holder draws a small grey arrow. A click reads the record's type. Types 1 to 3 open either a
 * sub-category result list or, for leaf categories, a market info, trade lead or sale product
 * list; type 4 opens the shop list, and types 5 and 6 open the bulletin list with type 1 or 2.
 * Each destination is pushed onto the activity's NavigationFragment.
 */
package com.ixmenia.search;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinListFragment;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoListFragment;
import com.ixmenia.saleproduct.SaleProductListFragment;
import com.ixmenia.shop.ShopListFragment;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.DrawingView;

import java.util.List;

public class SearchRecordItem extends FlexibleItem {
    /**
     * Server record for one result: type, result_count, category id, names and children. Missing
     * numbers read as 0 through getIntValue.
     */
    private JSONObject data;
    /**
     * The search term, passed unchanged to whichever list the click opens and to the recorded
     * action.
     */
    private String keyword;

    public static class ViewHolder extends FlexibleViewHolder implements DrawingView.DrawingViewListener {
        @BindView(R.id.iv_history) public ImageView ivHistory;
        @BindView(R.id.tv_category) public TextView tvCategory;
        @BindView(R.id.tv_count) public TextView tvCount;
        @BindView(R.id.dv_arrow) public DrawingView dvArrow;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The holder itself supplies the arrow's drawing and touch handling.
            dvArrow.setDrawingViewListener(this);
        }

        @Override
        public void onDraw(DrawingView drawingView, Canvas canvas) {
            Paint pPaint = new Paint();

            pPaint.setColor(Color.parseColor("#D9D9D9"));

            pPaint.setStyle(Paint.Style.FILL);
            pPaint.setAntiAlias(true);

            // Draws a right-pointing triangle w tall and h wide. At 2x density w is 16 and h is 8,
            // giving corners (0,0), (8,8) and (0,16).
            int w = DisplayUtils.dpToPx(drawingView.getContext(), 8.0F);
            int h = DisplayUtils.dpToPx(drawingView.getContext(), 4.0F);

            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(h, h);
            path.lineTo(0, w);
            path.close();

            canvas.drawPath(path, pPaint);
        }

        @Override
        public boolean onTouchEvent(DrawingView drawingView, MotionEvent event) {
            // Returning false leaves touches on the arrow unconsumed.
            return false;
        }

        @Override
        public void onClick(View view) {
            // Assumes the row's context is the hosting Activity and the application is
            // MyApplication; both casts throw otherwise.
            Activity activity = (Activity)(view.getContext());
            MyApplication app = (MyApplication) activity.getApplicationContext();

            // Every destination below is pushed onto this NavigationFragment, found by id through
            // the activity's platform fragment manager.
            NavigationFragment fragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            fragment.getCurrentManager();

            SearchRecordItem item = (SearchRecordItem)adapter.getItem(this.getFlexibleAdapterPosition());

            if (item != null) {
                // A missing type reads as 0, which matches no case, so the click does nothing.
                int type = item.data.getIntValue("type");
                int resultCount = item.data.getIntValue("result_count");

                switch (type) {
                    case 1:
                    case 2:
                    case 3: {
                        int categoryID = item.data.getIntValue("category_id");
                        int childCount = item.data.getIntValue("category_children_count");

                        // categories with children open the sub-category list, leaf categories open the results
                        if (childCount > 0 || categoryID == 0) {
                            // A categoryID of 0 also takes this path. The tag joins type and
                            // category id: type 2 with category 15 gives the
                            // SearchCategoryFragment class name plus "_2_15", so each type and
                            // category pair gets its own tag.
                            String tag = SearchCategoryFragment.class.getName() + String.format("_%d_%d", type, categoryID);

                            SearchCategoryResultFragment searchResultFragment = new SearchCategoryResultFragment();

                            Bundle args = new Bundle();

                            args.putString("keyword", item.keyword);
                            // The category becomes the parent_id of the next list, and type and
                            // keyword carry over; this path records no membership action.
                            args.putInt("parent_id", categoryID);
                            args.putInt("type", type);
                            searchResultFragment.setArguments(args);

                            fragment.pushFragment(searchResultFragment, tag);
                        }
                        else {
                            String keyword = item.keyword;

                            String catenames = item.data.getString("category_name");
                            String catecodes = item.data.getString("full_category_ids");
                            String catename = item.data.getString("full_category_name");

                            // Rebuilds a category node from the record's fields with id, text,
                            // children_count and children, and each leaf list receives it under
                            // "category".
                            JSONObject srcJSONObject = new JSONObject();
                            srcJSONObject.put("id", item.data.getIntValue("category_id"));
                            srcJSONObject.put("text", item.data.getString("category_name"));
                            srcJSONObject.put("children_count", item.data.getIntValue("category_children_count"));
                            srcJSONObject.put("children", item.data.getJSONArray("category_children"));

                            if (type == 1) {
                                String tag = MarketInfoListFragment.class.getName();

                                MarketInfoListFragment productFragment = new MarketInfoListFragment();

                                Bundle args = new Bundle();

                                args.putString("keyword", keyword);
                                args.putSerializable("category", srcJSONObject);
                                productFragment.setArguments(args);

                                fragment.pushFragment(productFragment, tag);

                                // Records the search with the keyword, type, a fixed 3, the
                                // category id, the result count, and the record's category name,
                                // full ids and full names.
                                app.createMembershipAction(keyword, type, 3, categoryID, 0,
                                        resultCount, 0, catenames, catecodes, catename, null);
                            }
                            else if (type == 2) {
                                String tag = TradeleadListFragment.class.getName();

                                TradeleadListFragment tradeLeadFragment = new TradeleadListFragment();

                                Bundle args = new Bundle();

                                args.putString("keyword", keyword);
                                args.putSerializable("category", srcJSONObject);
                                // The trade lead and sale product lists also receive swichable
                                // false; the market info list does not.
                                args.putBoolean("swichable", false);
                                tradeLeadFragment.setArguments(args);

                                fragment.pushFragment(tradeLeadFragment, tag);

                                app.createMembershipAction(keyword, type, 3, categoryID, 0,
                                        resultCount, 0, catenames, catecodes, catename, null);
                            } else {
                                // Reached only for type 3, since this block runs for types 1 to 3.
                                String tag = SaleProductListFragment.class.getName();

                                SaleProductListFragment productFragment = new SaleProductListFragment();

                                Bundle args = new Bundle();

                                args.putString("keyword", keyword);
                                args.putSerializable("category", srcJSONObject);
                                args.putBoolean("swichable", false);
                                productFragment.setArguments(args);

                                fragment.pushFragment(productFragment, tag);

                                app.createMembershipAction(keyword, type, 3, categoryID, 0,
                                        resultCount, 0, catenames, catecodes, catename, null);
                            }

                        }
                        break;
                    }
                    case 4: {
                        String keyword = item.keyword;

                        // List fragment tags are plain class names, so they do not vary by keyword
                        // or category.
                        String tag = ShopListFragment.class.getName();

                        ShopListFragment shopFragment = new ShopListFragment();

                        Bundle args = new Bundle();

                        args.putString("keyword", keyword);

                        shopFragment.setArguments(args);

                        fragment.pushFragment(shopFragment, tag);

                        // The shop action passes 0 as category id and a fixed label as category
                        // name, with no ids or full names.
                        app.createMembershipAction(keyword, type, 3, 0, 0, resultCount, 0,
                                "店铺信息", null, null, null);

                        break;
                    }
                    case 5: {
                        String keyword = item.keyword;

                        String tag = BulletinListFragment.class.getName();

                        BulletinListFragment bulletinFragment = new BulletinListFragment();

                        Bundle args = new Bundle();

                        args.putString("keyword", keyword);
                        // Bulletin list type 1 here and 2 in case 6; the same number is passed as
                        // the category id of the recorded action.
                        args.putInt("type", 1);

                        bulletinFragment.setArguments(args);

                        fragment.pushFragment(bulletinFragment, tag);

                        app.createMembershipAction(keyword, type, 3, 1, 0, resultCount, 0,
                                "公告信息", null, null, null);

                        break;
                    }
                    case 6: {
                        String keyword = item.keyword;

                        String tag = BulletinListFragment.class.getName();

                        BulletinListFragment bulletinFragment = new BulletinListFragment();

                        Bundle args = new Bundle();

                        args.putString("keyword", keyword);
                        args.putInt("type", 2);

                        bulletinFragment.setArguments(args);

                        fragment.pushFragment(bulletinFragment, tag);

                        app.createMembershipAction(keyword, type, 3, 2, 0, resultCount, 0,
                                "招标信息", null, null, null);

                        break;
                    }
                }
            }
        }
    }

    public SearchRecordItem(JSONObject r, String k){
        data = r;
        keyword = k;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_record_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter
            adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindRecordText(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindRecordText(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // INVISIBLE hides the history icon but keeps its space; its left margin is then zeroed on
        // the existing params object.
        holder.ivHistory.setVisibility(View.INVISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.ivHistory.getLayoutParams();

        params.leftMargin = 0;

        holder.tvCategory.setText(data.getString("category_name"));
        // The count is result_count followed by a fixed suffix, so 12 gives "12" plus the suffix,
        // and a missing count shows 0.
        holder.tvCount.setText(String.format("%d条", data.getIntValue("result_count")));
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }
}
