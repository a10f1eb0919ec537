/*
 * Lets a member pick content categories across four tabs and a membership period, shows the
 * computed price, and pays for the order through the Alipay SDK. onActivityCreated sets up the
 * views first and then builds the list, which fetches the current tab's categories. Each response
 * is stored in categoryData under the tab index and turned into list items by addSectionItems,
 * which also simulates a four-column staggered layout to work out each section's pixel height.
 * Those cached heights feed both the bounce scroll bounds and the offset provider, so the list can
 * report its scroll position without measuring off-screen views. updateTotal and the pay click
 * both walk every tab's cached children and use the ones marked "selected", and a payment result
 * comes back on payHandler, which records the bought categories on the application's member and
 * closes the activity.
 */
package com.ixmenia.usercenter.vip;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.usercenter.MyOrderFragment;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceStaggeredLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipChargeFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;
    public FrameLayout actionBar;
    public TextView steelTab;
    public TextView metalTab;
    public TextView alloyTab;
    public TextView otherTab;
    public View spliter;
    /**
     * Index of the highlighted tab, 0 to 3. It is also the categoryData key for the visible list
     * and the value sent as the "index" request header, so category responses can be matched to
     * the tab that asked for them.
     */
    public int selectedTab;

    public LinearLayout monthPlan;
    public TextView monthText;
    public TextView monthEndText;
    public LinearLayout seasonPlan;
    public TextView seasonText;
    public TextView seasonEndText;
    public LinearLayout halfYearPlan;
    public TextView halfYearText;
    public TextView halfYearEndText;
    public LinearLayout yearPlan;
    public TextView yearText;
    public TextView yearEndText;

    public Button pay_button;
    public TextView totalMoney;

    /**
     * Parsed reply of the order-creation request. It must hold "order_string" for payment to
     * start, and payHandler later reads "purchase_categories" from it and writes "order_status"
     * into it.
     */
    public JSONObject orderInfo;

    public boolean initialized = false;

    public int vipLevel = 0;//0:month, 1:season, 2:halfYear, 3:year

    /**
     * Category sections per tab, keyed by the tab index as a decimal string ("0" to "3"). Each
     * value is the array of sections built in requestCategories, and addSectionItems caches layout
     * results inside those same section objects. It stays null until setupRecyclerView runs.
     */
    public JSONObject categoryData;

    /**
     * Receives the map that PayTask.payV2 returns on the worker thread started in onClick. A
     * no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * toast and finish run there. Only resultStatus 9000 is acted on; any other status, a missing
     * key or an empty map leaves the screen unchanged.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, String> result = (Map<String, String>) msg.obj;
            if (result != null && result.size() > 0) {
                if (result.containsKey("resultStatus")) {
                    int code = Integer.valueOf(result.get("resultStatus"));
                    if (code == 9000) {
                        // The status is written only into the local orderInfo object; nothing here
                        // sends it anywhere.
                        orderInfo.put("order_status", 2);
                        Toast.makeText(getActivity(), "会员购买成功", Toast.LENGTH_SHORT).show();
                        String purchased = orderInfo.getString("purchase_categories");
                        MyApplication app = (MyApplication)getActivity().getApplicationContext();
                        // The bought ids are appended to the existing comma-separated list, so
                        // "3,7" plus a purchase of "12" becomes "3,7,12". A null or empty list is
                        // replaced outright.
                        if (app.member.purchasedCategoryIds != null && app.member.purchasedCategoryIds.length() > 0) {
                            app.member.purchasedCategoryIds += String.format(",%s", purchased);
                        } else {
                            app.member.purchasedCategoryIds = purchased;
                        }
                        // The activity is checked again when the delayed task runs, because the
                        // fragment may have lost it during the 200 ms wait.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        },  200);
                    }
                }
            }
        }
    };

    /**
     * Adds one item per child of the section, all sharing one header item, and returns the
     * section's pixel height: a fixed 20dp header plus the content height, which callers sum into
     * scrollRange. The first call for a section lays the children out in four columns and records
     * two values on the section object: the content height and the position of the item that ends
     * the tallest column. Later calls, such as those from switchTab, reuse both values instead of
     * measuring again.
     */
    private int addSectionItems(JSONObject section, List<FlexibleItem> items) {
        JSONArray datas = section.getJSONArray("children");
        ChargeCategoryHeaderItem header = new ChargeCategoryHeaderItem(datas.size());
        int sectionHeight = 0;
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 20);
        // Cached path. Only the recorded item is marked expanded, and the stored height is used
        // without measuring any text.
        if (section.containsKey("last_item_pos") && section.containsKey("section_content_height")) {
            int lastItemPos = section.getIntValue("last_item_pos");
            for (int j=0;j<datas.size();j++) {
                JSONObject item = datas.getJSONObject(j);
                ChargeCategoryItem cci = new ChargeCategoryItem(header, item, this);
                items.add(cci);
                if (j == lastItemPos) {
                    cci.expanded = true;
                }
            }
            sectionHeight += headerHeight;
            sectionHeight += section.getIntValue("section_content_height");
        } else {
            int lastItemPos = -1;
            int pos = 0;
            // Greedy masonry. Each item goes to the shortest of four columns, and ties go to the
            // lowest index because the test is a strict less-than. That column then grows by one
            // gap plus the item's text height. With an 8 px gap and heights 40, 60, 30, 50 and 20,
            // the columns become 48, 68, 38 and 58, and the fifth item lands in the 38 column,
            // making it 66. The tallest column is 68, ended by item 1, so last_item_pos is 1 and
            // the content height is 68 + 8 = 76.
            int column_gap = DisplayUtils.dpToPx(getActivity(), 8);
            int[] column_heights = new int[4];
            for (int i=0;i<column_heights.length;i++) {
                column_heights[i] = 0;
            }
            int column_height = 0;
            int min_column_height = Integer.MAX_VALUE;
            int max_column_height = 0;
            int shortest_col = 0;
            int content_height = 0;
            ChargeCategoryItem prevItem = null;
            // Resets "selected" on the section object itself; the children's own "selected" flags,
            // which updateTotal reads, are not touched here.
            section.put("selected", 0);
            for (int i = 0; i < datas.size(); i++) {
                JSONObject item = datas.getJSONObject(i);
                ChargeCategoryItem cci = new ChargeCategoryItem(header, item, this);
                items.add(cci);
                pos = i;
                // Heights come from the item's text measurement, so they depend on the activity's
                // display metrics and fonts at the time of the call.
                int itemHeight = cci.getTextHeight(getActivity());
                // find the shortest column
                min_column_height = Integer.MAX_VALUE;
                shortest_col = -1;
                for (int j = 0; j < column_heights.length; j++)
                {
                    int col = j;
                    if (column_heights[col] < min_column_height)
                    {
                        min_column_height = column_heights[col];
                        shortest_col = col;
                    }
                }
                // applying column gap to items
                if (shortest_col >= 0) {
                    column_height = column_heights[shortest_col];
                    column_height += column_gap;
                    column_height += itemHeight;
                    column_heights[shortest_col] = column_height;
                    // An item becomes the candidate only when it pushes a column past the tallest
                    // height so far. Otherwise cci reverts to the previous candidate, so prevItem
                    // keeps pointing at the item that ends the tallest column.
                    if (column_height > max_column_height) {
                        max_column_height = column_height;
                        lastItemPos = pos;
                    } else {
                        cci = prevItem;
                    }
                } else {
                    cci = prevItem;
                }
                // keep the item that ends the longest column
                prevItem = cci;
            }
            // add the trailing column gap to the overall column height
            content_height = max_column_height;
            // lastItemPos stays -1 only for a section with no children. In that case no item is
            // expanded, last_item_pos is not stored and the content height is 0. Because the
            // cached path needs both keys, such a section is measured again on every call.
            if (lastItemPos >= 0 && prevItem != null) {
                prevItem.expanded = true;
                section.put("last_item_pos", lastItemPos);
                content_height += column_gap;
            }
            sectionHeight += headerHeight;
            section.put("section_content_height", content_height);
            sectionHeight += content_height;
        }
        return sectionHeight;
    }

    /**
     * Greys the previously selected tab and tints the new one. An index outside 0 to 3 is stored
     * but leaves every tab grey. It neither loads data nor moves the indicator; switchTab does
     * both.
     */
    private void selectTab(int tab) {
        int fontColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_500);
        int fontColorAccent = ContextCompat.getColor(getActivity(), R.color.colorAccentDark_light);
        switch (selectedTab) {
            case 0: steelTab.setTextColor(fontColor); break;
            case 1: metalTab.setTextColor(fontColor); break;
            case 2: alloyTab.setTextColor(fontColor); break;
            case 3: otherTab.setTextColor(fontColor); break;
        }
        selectedTab = tab;
        switch (tab) {
            case 0: steelTab.setTextColor(fontColorAccent); break;
            case 1: metalTab.setTextColor(fontColorAccent); break;
            case 2: alloyTab.setTextColor(fontColorAccent); break;
            case 3: otherTab.setTextColor(fontColorAccent); break;
        }
    }

    private void initViews() {
        RelativeLayout actionBar = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // From API 19 the header is made taller by the status bar height, and the params are set
        // back so the new height takes effect.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams params = actionBar.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            actionBar.setLayoutParams(params);
        }
        Drawable closeIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nav_close);
        closeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ((ImageView)getView().findViewById(R.id.iv_close)).setImageDrawable(closeIcon);
        Button closeBtn = (Button)actionBar.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);
        Button purchasedBtn = (Button)actionBar.findViewById(R.id.btn_purchased);
        purchasedBtn.setOnClickListener(this);
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        this.actionBar = (FrameLayout)getView().findViewById(R.id.fl_action_bar);
        steelTab = (TextView)this.actionBar.findViewById(R.id.tv_steel);
        steelTab.setOnClickListener(this);
        metalTab = (TextView)this.actionBar.findViewById(R.id.tv_metal);
        metalTab.setOnClickListener(this);
        alloyTab = (TextView)this.actionBar.findViewById(R.id.tv_alloy);
        alloyTab.setOnClickListener(this);
        otherTab = (TextView)this.actionBar.findViewById(R.id.tv_other);
        otherTab.setOnClickListener(this);
        spliter = this.actionBar.findViewById(R.id.short_spliter);
        // The indicator width is a quarter of the screen minus 20dp. animateIndicator offsets it
        // by 10dp, leaving 10dp free on each side within the tab's quarter. On a 1080 px screen at
        // density 3 the width is 270 − 60 = 210 px.
        spliter.getLayoutParams().width = (dm.widthPixels / 4) - DisplayUtils.dpToPx(getActivity(), 20);

        LinearLayout vipLayout = (LinearLayout)getView().findViewById(R.id.ll_vip_type);
        monthPlan = (LinearLayout)vipLayout.findViewById(R.id.ll_month);
        seasonPlan = (LinearLayout)vipLayout.findViewById(R.id.ll_season);
        halfYearPlan = (LinearLayout)vipLayout.findViewById(R.id.ll_half_year);
        yearPlan = (LinearLayout)vipLayout.findViewById(R.id.ll_year);
        int radius = DisplayUtils.dpToPx(getActivity(), 8);
        int rippleColor = ContextCompat.getColor(getActivity(), R.color.main_background_light);
        int strokeColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_300);
        monthPlan.setBackground(DrawableUtils.createRipple(rippleColor, strokeColor, radius));
        monthPlan.setOnClickListener(this);
        seasonPlan.setBackground(DrawableUtils.createRipple(rippleColor, strokeColor, radius));
        seasonPlan.setOnClickListener(this);
        halfYearPlan.setBackground(DrawableUtils.createRipple(rippleColor, strokeColor, radius));
        halfYearPlan.setOnClickListener(this);
        yearPlan.setBackground(DrawableUtils.createRipple(rippleColor, strokeColor, radius));
        yearPlan.setOnClickListener(this);
        monthText = (TextView)monthPlan.findViewById(R.id.tv_month);
        monthEndText = (TextView)monthPlan.findViewById(R.id.tv_month_end);
        // Each plan shows its end date counted from now: 30, 91, 182 and 365 days. The L suffix
        // makes the product a long; 365 days in milliseconds, about 3.15e10, would overflow an
        // int.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
        Date monthEndDate = new Date();
        Date monthEnd = new Date(monthEndDate.getTime() + 30 * 24 * 3600 * 1000L);
        monthEndText.setText("至" + sdf.format(monthEnd));
        seasonText = (TextView)seasonPlan.findViewById(R.id.tv_season);
        seasonEndText = (TextView)seasonPlan.findViewById(R.id.tv_season_end);
        Date seasonEnd = new Date(monthEndDate.getTime() + 91 * 24 * 3600 * 1000L);
        seasonEndText.setText("至" + sdf.format(seasonEnd));
        halfYearText = (TextView)halfYearPlan.findViewById(R.id.tv_half_year);
        halfYearEndText = (TextView)halfYearPlan.findViewById(R.id.tv_half_year_end);
        Date halfYearEnd = new Date(monthEndDate.getTime() + 182 * 24 * 3600 * 1000L);
        halfYearEndText.setText("至" + sdf.format(halfYearEnd));
        yearText = (TextView)yearPlan.findViewById(R.id.tv_year);
        yearEndText = (TextView)yearPlan.findViewById(R.id.tv_year_end);
        Date yearEnd = new Date(monthEndDate.getTime() + 365 * 24 * 3600 * 1000L);
        yearEndText.setText("至" + sdf.format(yearEnd));

        FrameLayout settle = (FrameLayout)getView().findViewById(R.id.fl_settle);
        // totalCount is assigned here because updateTotal, called at the end of this method,
        // writes to it.
        totalCount = (TextView)settle.findViewById(R.id.tv_total_count);
        totalMoney = (TextView)settle.findViewById(R.id.tv_total_money);
        pay_button = (Button)settle.findViewById(R.id.btn_pay);
        pay_button.setBackground(DrawableUtils.createRipple(0xffe5462d, 0xffc3030b, 0));
        pay_button.setOnClickListener(this);

        // Both calls pass the value the field already holds, so the reset switch and the highlight
        // switch hit the same view, and the month plan and first tab end up highlighted.
        // updateTotal then finds categoryData still null, because setupRecyclerView runs after
        // this method, and blanks both totals.
        selectVipLevel(0);
        selectTab(0);

        updateTotal();
    }

    /**
     * Slides the indicator to the tab's quarter of the screen plus 10dp, animating from its
     * current translation over 200 ms. For tab 2 on a 1080 px screen at density 3, the target is
     * 540 + 30 = 570 px.
     */
    private void animateIndicator(int index) {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels / 4;
        float pos = (screenWidth * index + DisplayUtils.dpToPx(getActivity(), 10));
        ObjectAnimator oa = ObjectAnimator.ofFloat(spliter, "translationX", spliter.getTranslationX(), pos);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(200);
        oa.start();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<>(null);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        int gap = DisplayUtils.dpToPx(getActivity(), 8);
        // Category items get an 8dp gap on every side, edges included, which matches the
        // column_gap that addSectionItems and the offset provider use in their simulations.
        DividerBuilder divider = new DividerBuilder(getActivity()).addItemViewType(R.layout.uc_vip_charge_category_item, gap, gap, gap, gap).withEdge(true);
        recyclerView.addItemDecoration(divider);

        // turn off change animations
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Four spans, matching the four columns simulated in addSectionItems; the cached heights
        // only describe the real layout while both use the same count.
        final BounceStaggeredLayoutManager layoutManager = new BounceStaggeredLayoutManager(recyclerView, 4);
        // The provider rebuilds the scroll offset from cached section heights rather than from
        // views, since items above the first visible one are not laid out.
        layoutManager.setOffsetProvider(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // No horizontal offset is ever computed; this is the same value getVerticalOffset
                // returns when it cannot work one out.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // The offset is how far the first visible view's top sits above the list top, plus
                // the heights of everything before that view. It stays Integer.MIN_VALUE when the
                // list is empty, when no first visible view is found, or when the top item is
                // neither a header nor a category item.
                int total = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    int firstVisPos = layoutManager.findFirstVisibleItemPosition();
                    View firstView = null;
                    if (firstVisPos != RecyclerView.NO_POSITION) {
                        firstView = layoutManager.findViewByPosition(firstVisPos);
                    }
                    if (firstView != null) {
                        int firstVisibleViewTop = layoutManager.getDecoratedTop(firstView);
                        FlexibleItem fi = adapter.getItem(firstVisPos);
                        // Header on top: each earlier header adds 20dp plus its section's cached
                        // content height. categoryIndex counts headers, so the n-th header maps to
                        // the n-th section of the current tab. Example at density 3: the third
                        // header at top −15 px, with earlier contents of 300 and 500, gives 15 +
                        // (60 + 300) + (60 + 500) = 935.
                        if (fi instanceof ChargeCategoryHeaderItem) {
                            int categoryIndex = -1;
                            total = -firstVisibleViewTop;
                            for (int i = 0; i < firstVisPos; i++) {
                                if (adapter.getItem(i) instanceof ChargeCategoryHeaderItem) {
                                    categoryIndex++;
                                    // Sections are looked up in the currently selected tab's
                                    // array, so the list must hold that tab's items; a shorter
                                    // array simply stops adding heights.
                                    JSONArray datas = categoryData.getJSONArray(String.format("%d", selectedTab));
                                    if (datas != null && datas.size() > categoryIndex) {
                                        total += DisplayUtils.dpToPx(getActivity(), 20);
                                        JSONObject section = datas.getJSONObject(categoryIndex);
                                        if (section.containsKey("section_content_height")) {
                                            total += section.getIntValue("section_content_height");
                                        }
                                    }
                                }
                            }
                        } else if (adapter.getItem(firstVisPos) instanceof ChargeCategoryItem) {
                            total = -firstVisibleViewTop;
                            int gridIndex = firstVisPos;
                            int categoryIndex = -1;
                            ChargeCategoryItem currentItem = ((ChargeCategoryItem) adapter.getItem(gridIndex));
                            int header_pos = adapter.getGlobalPositionOf((AbstractHeaderItem) currentItem.getHeader());
                            for (int i = 0; i < header_pos; i++) {
                                if (adapter.getItem(i) instanceof ChargeCategoryHeaderItem) {
                                    categoryIndex++;
                                    JSONArray datas = categoryData.getJSONArray(String.format("%d", selectedTab));
                                    if (datas != null && datas.size() > categoryIndex) {
                                        total += DisplayUtils.dpToPx(getActivity(), 20);
                                        JSONObject section = datas.getJSONObject(categoryIndex);
                                        if (section.containsKey("section_content_height")) {
                                            total += section.getIntValue("section_content_height");
                                        }
                                    }
                                }
                            }
                            total += DisplayUtils.dpToPx(getActivity(), 20);
                            int column_gap = DisplayUtils.dpToPx(getActivity(), 8);
                            int[] column_heights = new int[4];
                            for (int i=0;i<column_heights.length;i++) {
                                column_heights[i] = 0;
                            }
                            int column_height = 0;
                            int min_column_height = Integer.MAX_VALUE;
                            int shortest_col = 0;
                            // The replay uses the same gap, column count and shortest-column rule
                            // as addSectionItems, so the columns match how that method stacked the
                            // earlier items.
                            for (int i = header_pos + 1; i < firstVisPos; i++) {
                                if (adapter.getItem(i) instanceof ChargeCategoryItem) {
                                    ChargeCategoryItem cci = (ChargeCategoryItem)adapter.getItem(i);
                                    int itemHeight = cci.getTextHeight(getActivity());
                                    // find the shortest column
                                    min_column_height = Integer.MAX_VALUE;
                                    shortest_col = -1;
                                    for (int j = 0; j < column_heights.length; j++)
                                    {
                                        int col = j;
                                        if (column_heights[col] < min_column_height)
                                        {
                                            min_column_height = column_heights[col];
                                            shortest_col = col;
                                        }
                                    }
                                    // applying column gap to items
                                    if (shortest_col >= 0) {
                                        column_height = column_heights[shortest_col];
                                        column_height += column_gap;
                                        column_height += itemHeight;
                                        column_heights[shortest_col] = column_height;
                                    }
                                }
                            }
                            // The next item would go into the shortest column, so that column's
                            // height is used as the visible item's top within the section. For
                            // earlier items of heights 40 and 60 with an 8 px gap, the columns are
                            // 48, 68, 0 and 0, and 0 is added.
                            min_column_height = Integer.MAX_VALUE;
                            shortest_col = -1;
                            for (int j = 0; j < column_heights.length; j++)
                            {
                                int col = j;
                                if (column_heights[col] < min_column_height)
                                {
                                    min_column_height = column_heights[col];
                                    shortest_col = col;
                                }
                            }
                            if (shortest_col >= 0) {
                                total += column_heights[shortest_col];
                            }
                        }
                    }
                }
                return total;
            }
        });
        // One-shot listener: it removes itself on the first global layout, so bounds are set once
        // the list has a real height. Later updates come from switchTab and the category response.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateScrollBounds();
            }
        });

        // Created only here, after initViews, which is why the updateTotal call made from
        // initViews sees null.
        categoryData = new JSONObject();

        requestCategories();
    }

    /**
     * onClick calls this only for a tab other than the current one. A cached tab is rebuilt
     * through addSectionItems from stored heights without any request. A missing or empty cache
     * triggers a fetch for the newly selected tab and leaves the current items on screen until the
     * reply arrives.
     */
    private void switchTab(int tab) {
        selectTab(tab);
        animateIndicator(tab);
        JSONArray datas = categoryData.getJSONArray(String.format("%d", selectedTab));
        if (datas != null && datas.size() > 0) {
            int total = 0;
            List<FlexibleItem> items = new ArrayList<FlexibleItem>();
            for (int i=0;i<datas.size();i++) {
                JSONObject section = datas.getJSONObject(i);
                total += addSectionItems(section, items);
            }
            scrollRange = total;
            adapter.updateDataSet(items);
            updateScrollBounds();
        } else {
            requestCategories();
        }
    }

    /**
     * Fetches the current tab's categories in the background. Without a network connection it does
     * nothing, and the list keeps what it showed.
     */
    private void requestCategories() {
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            DeviceToken dt = DeviceToken.load();
            String deviceToken = "";
            if (dt != null) {
                deviceToken = dt.deviceToken;
            }

            // Tabs 0, 1 and 2 map to parent ids 1, 2 and 3; tab 3 and any other value use 5.
            int parentId = 5;
            if (selectedTab == 0) {
                parentId = 1;
            } else if (selectedTab == 1) {
                parentId = 2;
            } else if (selectedTab == 2) {
                parentId = 3;
            }

            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }

                protected void handleResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        int index = response.headers.getInt("index");
                        // ignore responses for a tab that is no longer selected
                        if (index != selectedTab) {
                            return;
                        }
                        // Sections with a positive children_count and a non-empty children array
                        // are kept as they are. Those with a positive count but no children are
                        // dropped. Those with a zero or missing count are gathered as the children
                        // of one trailing section, so they show as items under a final header. For
                        // example, [A with 2 children, B, C] becomes sections A and {children: [B,
                        // C]}.
                        JSONArray r = new JSONArray();
                        JSONArray uncategorized = new JSONArray();
                        final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                        int total = 0;
                        // An empty body or empty array leaves items empty and total at 0, which
                        // clears the list and scroll range below.
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray datas = JSON.parseArray(response.body);
                            if (datas != null && datas.size() > 0) {
                                for (int i=0;i<datas.size();i++) {
                                    JSONObject section = datas.getJSONObject(i);
                                    if (section.getIntValue("children_count") > 0) {
                                        JSONArray jsonArrayData = section.getJSONArray("children");
                                        if (jsonArrayData != null && jsonArrayData.size() > 0) {
                                            r.add(section);
                                            total += addSectionItems(section, items);
                                        }
                                    } else {
                                        uncategorized.add(section);
                                    }
                                }
                                if (uncategorized.size() > 0) {
                                    JSONObject section = new JSONObject();
                                    section.put("children", uncategorized);
                                    r.add(section);
                                    total += addSectionItems(section, items);
                                }
                            }
                        }
                        // Only a non-empty result is cached, so an empty tab is requested again
                        // each time it is selected.
                        if (r != null && r.size() > 0) {
                            categoryData.put(String.format("%d", index), r);
                        }
                        scrollRange = total;
                        // The dataset swap and the bounds update run 300 ms later on the view's
                        // thread. scrollRange is already set by then, so updateScrollBounds sees
                        // the new total.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateScrollBounds();
                            }
                        }, 300);
                    }
                }
            };
            String serviceUrl = app.getApiBaseUrl() + "api/Category/GetUnpaidArticleClass";
            Map<String,String> params = new HashMap<String,String>();
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("parent_id", Integer.toString(parentId));
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle headers = new Bundle();
            // The tab at send time travels in the request headers; handleResponse compares the
            // index it reads back against selectedTab.
            headers.putInt("index", selectedTab);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(serviceUrl, params, headers).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Uses the same pattern as selectTab: it restores the plain look on the old level, stores the
     * new one, and gives it the accent background, a white title and a translucent date colour. It
     * does not recompute the price; onClick calls updateTotal afterwards.
     */
    private void selectVipLevel(int level) {
        int radius = DisplayUtils.dpToPx(getActivity(), 4);
        int rippleColor = ContextCompat.getColor(getActivity(), R.color.main_background_light);
        int strokeColor = ContextCompat.getColor(getActivity(), R.color.main_background_light);
        Drawable normalBg = DrawableUtils.createRipple(rippleColor, strokeColor, radius);
        int fontColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_900);
        switch (vipLevel) {
            case 0:
                monthPlan.setBackground(normalBg); monthText.setTextColor(fontColor); monthEndText.setTextColor(Color.DKGRAY);
                break;
            case 1:
                seasonPlan.setBackground(normalBg); seasonText.setTextColor(fontColor); seasonEndText.setTextColor(Color.DKGRAY);
                break;
            case 2:
                halfYearPlan.setBackground(normalBg); halfYearText.setTextColor(fontColor); halfYearEndText.setTextColor(Color.DKGRAY);
                break;
            case 3:
                yearPlan.setBackground(normalBg); yearText.setTextColor(fontColor); yearEndText.setTextColor(Color.DKGRAY);
                break;
        }
        vipLevel = level;
        rippleColor = ContextCompat.getColor(getActivity(), R.color.colorAccentDark_light);
        strokeColor = ContextCompat.getColor(getActivity(), R.color.colorAccent_light);
        Drawable selectedBg = DrawableUtils.createRipple(rippleColor, strokeColor, radius);
        int dateColor = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00);
        switch (vipLevel) {
            case 0:
                monthPlan.setBackground(selectedBg); monthText.setTextColor(Color.WHITE); monthEndText.setTextColor(dateColor);
                break;
            case 1:
                seasonPlan.setBackground(selectedBg); seasonText.setTextColor(Color.WHITE); seasonEndText.setTextColor(dateColor);
                break;
            case 2:
                halfYearPlan.setBackground(selectedBg); halfYearText.setTextColor(Color.WHITE); halfYearEndText.setTextColor(dateColor);
                break;
            case 3:
                yearPlan.setBackground(selectedBg); yearText.setTextColor(Color.WHITE); yearEndText.setTextColor(dateColor);
                break;
        }
    }

    /**
     * Total pixel height of the current tab's sections as summed by addSectionItems; it is set
     * before each dataset swap that is followed by updateScrollBounds.
     */
    private int scrollRange = 0;
    private void updateScrollBounds() {
        final BounceHost bounceHost = (BounceHost)recyclerView.getLayoutManager();
        // Bottom bound is content minus visible height and never negative: 2000 px of content in a
        // 1500 px list allows 500 px of scroll, and content shorter than the list gives 0. Before
        // the first layout the height is 0, which is why the global layout listener calls this
        // again.
        int height = recyclerView.getHeight();
        // bottom bound comes from the precomputed content height
        bounceHost.setBounds(0, 0, 0, Math.max(0, scrollRange - height));
    }

    public TextView totalCount;

    /**
     * Counts selected children across all four tabs' cached sections, not only the visible tab,
     * and sums their prices. It then scales the sum by the plan: ×1 for month, ×3 for season, ×6
     * for half year and ×12 for year. Selected prices of 10.5 and 4.5 on the year plan give 15 ×
     * 12 = 180, shown as "¥180.00". With nothing selected, or no data yet, both labels are
     * blanked.
     */
    public void updateTotal() {
        if (categoryData != null && categoryData.size() > 0) {
            int total = 0;
            float money = 0.0f;
            for (int i=0;i<4;i++) {
                JSONArray datas = categoryData.getJSONArray(String.format("%d", i));
                if (datas != null && datas.size() > 0) {
                    for (int j=0;j<datas.size();j++) {
                        JSONObject section = datas.getJSONObject(j);
                        JSONArray children = section.getJSONArray("children");
                        for (int k=0;k<children.size();k++) {
                            JSONObject obj = children.getJSONObject(k);
                            if (obj.getIntValue("selected") > 0) {
                                total++;
                                money += obj.getFloat("price");
                            }
                        }
                    }
                }
            }
            if (total > 0) {
                totalCount.setText(String.format("共%d个栏目, 总价", total));
                if (vipLevel == 1) {
                    money *= 3;
                } else if (vipLevel == 2) {
                    money *= 6;
                } else if (vipLevel == 3) {
                    money *= 12;
                }
                totalMoney.setText(String.format("¥%.2f", money));
            } else {
                totalMoney.setText("");
                totalCount.setText("");
            }
        } else {
            totalMoney.setText("");
            totalCount.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.uc_vip_fragment, container, false);
    }

    /**
     * initViews must run first: selectTab sets selectedTab, which setupRecyclerView's first
     * request sends, and the tab and plan views it finds are needed by onClick and switchTab.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupRecyclerView();
    }

    /**
     * Header buttons are matched by id; tabs, plans and the pay button are matched by view
     * identity against the fields set in initViews.
     */
    @Override
    public void onClick(View view) {
        MyApplication app = (MyApplication)getActivity().getApplicationContext();
        if (view.getId() == R.id.btn_close) {
            // The custom exit animation is applied right after finish, replacing the activity's
            // default close transition.
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.activity_push_bottom_out);
        } else if (view.getId() == R.id.btn_purchased) {
            NavigationFragment navFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fm = navFragment.getCurrentManager();
            // A MyOrderFragment already registered under its class name in the navigation's
            // current manager is reused; otherwise a new one is pushed.
            MyOrderFragment mvf = (MyOrderFragment)fm.findFragmentByTag(MyOrderFragment.class.getName());
            navFragment.pushFragment(mvf == null ? new MyOrderFragment() : mvf, MyOrderFragment.class.getName());
        } else if (view == steelTab) {
            if (selectedTab != 0) {
                switchTab(0);
            }
        } else if (view == metalTab) {
            if (selectedTab != 1) {
                switchTab(1);
            }
        } else if (view == alloyTab) {
            if (selectedTab != 2) {
                switchTab(2);
            }
        } else if (view == otherTab) {
            if (selectedTab != 3) {
                switchTab(3);
            }
        } else if (view == pay_button) {
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                // While the loading dialog shows, further taps are ignored, so a second order
                // cannot be started before the first reply arrives.
                if (!LoadingDialogFragment.isLoadingShowing(getActivity())) {
                    String categoryIds = "";

                    // Ids are gathered from every tab's cached selection, each prefixed with a
                    // comma, and the leading comma is then cut, so selections 3 and 8 give ",3,8"
                    // and then "3,8". With no selection the user gets a toast and no request is
                    // sent.
                    for (int i=0;i<4;i++) {
                        JSONArray datas = categoryData.getJSONArray(String.format("%d", i));
                        if (datas != null && datas.size() > 0) {
                            for (int j=0;j<datas.size();j++) {
                                JSONObject section = datas.getJSONObject(j);
                                JSONArray children = section.getJSONArray("children");
                                for (int k=0;k<children.size();k++) {
                                    JSONObject obj = children.getJSONObject(k);
                                    if (obj.getIntValue("selected") > 0) {
                                        categoryIds += String.format(",%d", obj.getIntValue("id"));
                                    }
                                }
                            }
                        }
                    }

                    if (categoryIds.length() > 0) {
                        categoryIds = categoryIds.substring(1, categoryIds.length());
                    } else {
                        Toast.makeText(getActivity(), "请选择要订购的栏目", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    LoadingDialogFragment.showLoadingMessage(getActivity(), "正在创建订单...");

                    DeviceToken dt = DeviceToken.load();
                    String deviceToken = "";
                    if (dt != null) {
                        deviceToken = dt.deviceToken;
                    }

                    HttpTask task = new HttpTask() {
                        @Override
                        protected void onPostExecute(HttpTask.HttpResponse o) {
                            handleResponse(o);
                        }

                        protected void handleResponse(HttpResponse response) {
                            if (getActivity() != null) {
                                LoadingDialogFragment.dismissLoading(getActivity());

                                if (response.body != null && response.body.length() > 0) {
                                    // An empty body sets orderInfo to null, which falls through to
                                    // the failure toast.
                                    orderInfo = JSON.parseObject(response.body);
                                } else {
                                    orderInfo = null;
                                }

                                if (orderInfo != null && orderInfo.size() > 0 && orderInfo.containsKey("order_string")) {
                                    // Selection is cleared and the total refreshed as soon as an
                                    // order string arrives, before the payment outcome is known.
                                    VipChargeFragment.this.adapter.clearSelection();
                                    VipChargeFragment.this.updateTotal();
                                    // payV2 runs on a new thread, and its result map is handed
                                    // back through payHandler, which handles the outcome on its
                                    // own looper.
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(getActivity());
                                            Map<String, String> result = alipay.payV2(orderInfo.getString("order_string"), true);

                                            Message msg = new Message();
                                            msg.what = 666;
                                            msg.obj = result;
                                            payHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else {
                                    Toast.makeText(getActivity(), "订单创建失败！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    };
                    String serviceUrl = app.getApiBaseUrl() + "api/Order/CreateInfoOrder";
                    Map<String,String> params = new HashMap<String,String>();
                    try {
                        params.put("member_id", Long.toString(app.member.memberId));
                        params.put("purchase_categories", categoryIds);
                        // vip_level is sent 1-based: month 1, season 2, half year 3, year 4.
                        params.put("vip_level", Integer.toString(vipLevel + 1));
                        params.put("device_type", "1");
                        params.put("device_token", deviceToken);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Bundle headers = new Bundle();
                    headers.putInt("index", selectedTab);
                    HttpTask.HttpRequest request = new HttpTask.HttpRequest(serviceUrl, params, headers).setUserAgent(DeviceInfo.describeDevice());
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                }
            }
        } else if (view == monthPlan) {
            // Plan clicks restyle and reprice only when the plan actually changes.
            if (vipLevel != 0) {
                selectVipLevel(0);
                updateTotal();
            }
        } else if (view == seasonPlan) {
            if (vipLevel != 1) {
                selectVipLevel(1);
                updateTotal();
            }
        } else if (view == halfYearPlan) {
            if (vipLevel != 2) {
                selectVipLevel(2);
                updateTotal();
            }
        } else if (view == yearPlan) {
            if (vipLevel != 3) {
                selectVipLevel(3);
                updateTotal();
            }
        }
    }
}
