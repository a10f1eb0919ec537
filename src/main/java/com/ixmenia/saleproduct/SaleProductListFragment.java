/*
 * Shows a searchable, filterable list of sale products for one category, and lets the user start a
 * new product in the editor. onActivityCreated binds the header and the four filter tabs, then
 * builds the product list with a pull-to-refresh header and endless paging, then prepares the
 * drop-down filter lists and starts loading child categories, areas and location. A tab tap goes
 * through toggleFilter, which sizes and slides the drop-down, sets selectedFilter and rebuilds the
 * rows through populateFilterItems. The public selection fields (selectedCategory,
 * selectedAreaIndex, priceIndex, keyword, location) are shared state that loadProducts reads for
 * each request. The animating flag blocks taps while any header or filter animation runs.
 */
package com.ixmenia.saleproduct;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.LocationHelper;
import com.solbetec.area.Area;
import com.solbetec.data.HttpTask;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.NamedId;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.callback.IndexListener;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment is its own listener for search text, clicks, the editor action, address lookups,
 * endless loading, arrow drawing and bounce index changes, so every callback reads and writes the
 * same fields below.
 */
public class SaleProductListFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, LocationHelper.AddressCallback, FlexibleAdapter.FlexibleAdapterListener, DrawingView.DrawingViewListener, IndexListener {

    private FrameLayout priceFilterLayout;
    private FrameLayout moreFilterLayout;
    private TextView categoryText;
    private TextView areaText;
    private TextView priceText;
    private TextView moreText;

    /**
     * Arrow views for the tabs. Each carries a numeric tag (0 to 3, or 666 for the switch arrow)
     * that onDraw compares with selectedFilter to pick the arrow's shape and colour.
     */
    private DrawingView categoryDrawingView;
    private DrawingView areaDrawingView;
    private DrawingView priceDrawingView;

    private DrawingView moreDrawingView;

    private DrawingView switchDrawingView;

    /**
     * Both start as rootCategory. selectedCategory's id is sent as category_id, and its text
     * labels the category tab and the publish draft. selectedParentCategory decides whether the
     * second-level panel is shown and what it lists.
     */
    public JSONObject selectedParentCategory;
    public JSONObject selectedCategory;
    /**
     * A value of 0 means no area is chosen: the tab shows the nationwide label and area_id 0 is
     * sent. Any value i above 0 names areas.get(i - 1), so the list must stay unchanged while an
     * index is held.
     */
    public int selectedAreaIndex;
    /**
     * Filled by loadAreas and possibly replaced by onAddressResolved. It holds either one home
     * area followed by its level-3 children, or only the level-2 areas under id 0.
     */
    public List<Area> areas;

    /**
     * Eight fixed ranges from initPriceRanges. A priceIndex i above 0 names priceRanges.get(i - 1)
     * and maps to the bounds hard-coded in loadProducts.
     */
    public List<NamedId> priceRanges;

    public FlexibleAdapter<FlexibleItem> productAdapter;
    /**
     * Scrollable header of the product list, offsetY tall. Its state is driven by onIndexChanged
     * and, after a reload, by loadProducts.
     */
    public OverscrollToRefreshItem refreshItem;

    /**
     * Rows of the drop-down for whichever tab is open; populateFilterItems replaces them on each
     * open or switch.
     */
    public FlexibleAdapter<FlexibleItem> filterAdapter;

    /**
     * Second-level category rows shown in filterPanel beside the category list;
     * populateChildFilter rebuilds them.
     */
    public FlexibleAdapter<FlexibleItem> childFilterAdapter;

    private RecyclerView productRecyclerView;
    private RecyclerView filterRecyclerView;
    private RecyclerView filterChildRecyclerView;
    private RelativeLayout headerLayout;
    private  Button keywordButton;

    /**
     * Overlay behind the drop-down. It is visible from the start of an open until a close
     * animation ends or is cancelled, and tapping it closes the filter.
     */
    private FrameLayout filterMaskLayout;

    /**
     * Half-screen-wide panel holding the second-level list. A negative right margin keeps it off
     * screen unless updateFilterPanel pulls it in.
     */
    private LinearLayout filterPanel;

    private FrameLayout categoryFilterLayout;
    private FrameLayout areaFilterLayout;

    /**
     * x holds latitude and y holds longitude. The starting values -91 and -181 lie outside the
     * valid ranges and stand for "no fix yet"; loadProducts sends y as longitude and x as
     * latitude.
     */
    public PointF location;
    /**
     * -1 when no filter is open; otherwise 0 for category, 1 for area, 2 for price and 3 for more,
     * the same numbers as the arrow tags.
     */
    public int selectedFilter;
    public int priceIndex;
    /**
     * Sent as the distance parameter of every product request. Within this class it is only ever
     * set to 0.
     */
    public int distance;
    /**
     * True while a header or filter animation runs. onClick and onEditorAction ignore input while
     * it is set, and each animation listener clears it on end or cancel.
     */
    public boolean animating;
    /**
     * Search text sent, encoded, with each product request. It is null until the arguments or the
     * search box provide a value.
     */
    public String keyword;

    public JSONObject rootCategory;

    /**
     * Read from the arguments. When true, it shows the switch arrow and takes another 44dp off the
     * drop-down's maximum height.
     */
    private boolean switchable;

    /**
     * Defaults are set in the no-argument constructor, which Android needs in order to recreate
     * the fragment; the arguments are read later, in initViews.
     */
    public SaleProductListFragment() {
        location = new PointF(-91, -181);
        selectedFilter = -1;
        priceIndex = 0;
        distance = 0;
        animating = false;
        keyword = null;
        rootCategory = null;
        switchable = false;
    }

    /**
     * Reads the category and options from the fragment arguments and binds the header, search box,
     * tabs and arrows. getView() must already exist, which calling this from onActivityCreated
     * guarantees.
     */
    private void initViews() {
        // The category may arrive as a HashMap, which is wrapped into a JSONObject, or as a
        // JSONObject itself; a value of any other type leaves rootCategory null.
        Serializable inObj = this.getArguments().getSerializable("category");
        if (inObj != null) {
            if (inObj instanceof HashMap) {
                rootCategory = new JSONObject((HashMap)inObj);
            } else if (inObj instanceof JSONObject) {
                rootCategory = (JSONObject)inObj;
            }
        }

        // With no category, a short toast is shown and the hosting activity is asked to finish.
        if (this.rootCategory == null) {
            Toast.makeText(this.getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            this.getActivity().finish();
        } else {

            // Parent and child selections both begin at the root, so the category tab first shows
            // the root's text and no second-level panel appears.
            this.selectedParentCategory = this.rootCategory;
            this.selectedCategory = this.rootCategory;
            keyword = this.getArguments().getString("keyword");
            this.switchable = this.getArguments().getBoolean("swichable");

            FrameLayout switchLayout = (FrameLayout)this.getView().findViewById(R.id.fl_switch);
            switchLayout.setVisibility(this.switchable ? View.VISIBLE : View.GONE);
            this.switchDrawingView = (DrawingView)switchLayout.findViewById(R.id.dv_switch);
            switchDrawingView.setDrawingViewListener(this);
            // Tag 666 makes onDraw draw the sideways arrow whatever selectedFilter holds.
            switchDrawingView.setTag(666);

            filterMaskLayout = (FrameLayout)this.getView().findViewById(R.id.fl_filter);
            filterMaskLayout.setOnClickListener(this);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            filterPanel = (LinearLayout) this.getView().findViewById(R.id.ll_child_filter);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) filterPanel.getLayoutParams();
            // The second-level panel is half the screen wide and starts pushed past the right edge
            // by its own width; on a 1080 px screen that is width 540 and rightMargin -540.
            params.rightMargin = -(dm.widthPixels / 2);
            params.width = dm.widthPixels / 2;
            filterPanel.setLayoutParams(params);

            headerLayout = (RelativeLayout) this.getView().findViewById(R.id.rl_header);

            // From API 19 on, the header's height grows by the status bar height, so its original
            // content height still fits beneath the bar.
            if (Build.VERSION.SDK_INT >= 19) {
                ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                headerParams.height = headerParams.height + DisplayUtils.getStatusBarHeight(this.getActivity());
                headerLayout.setLayoutParams(headerParams);
            }

            // Back button
            Button backButton = (Button)headerLayout.findViewById(R.id.btn_back);
            backButton.setOnClickListener(this);

            // 发布button
            Button publishButton = (Button)headerLayout.findViewById(R.id.btn_publish);
            publishButton.setOnClickListener(this);

            // Search button
            RelativeLayout searchLayout = (RelativeLayout)headerLayout.findViewById(R.id.rl_search);
            int searchBackground = ContextCompat.getColor(this.getActivity(), R.color.material_translucent_white_200);
            // Rounded 6dp background in a translucent white, drawn in code rather than taken from
            // a resource.
            searchLayout.setBackground(DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(this.getActivity(), 6.0f), searchBackground));

            ImageView searchIcon = (ImageView)headerLayout.findViewById(R.id.iv_search);
            Drawable searchDrawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.shop_nav_search);
            // SRC_IN tints the icon's visible pixels with the given colour and leaves transparent
            // areas alone; the publish icon below gets the same treatment in white.
            searchDrawable.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
            searchIcon.setImageDrawable(searchDrawable);

            // 发布图标
            ImageView publishIcon = (ImageView)headerLayout.findViewById(R.id.iv_publish);
            Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.nav_publish);
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            publishIcon.setImageDrawable(drawable);

            // The number of children decides the tab layout below; the same key also controls
            // whether child categories are requested in initFilterLists.
            int childrenCount = rootCategory.getIntValue("children_count");

            categoryFilterLayout = (FrameLayout)this.getView().findViewById(R.id.fl_filter_category);
            categoryFilterLayout.setOnClickListener(this);
            categoryText = (TextView)this.categoryFilterLayout.findViewById(R.id.tv_category);
            categoryDrawingView = (DrawingView)this.categoryFilterLayout.findViewById(R.id.dv_category);
            categoryDrawingView.setDrawingViewListener(this);
            // Tags 0 to 3 are the filter indexes that onDraw compares with selectedFilter.
            categoryDrawingView.setTag(0);

            areaFilterLayout = (FrameLayout)this.getView().findViewById(R.id.fl_filter_area);
            areaFilterLayout.setOnClickListener(this);
            areaText = (TextView)this.areaFilterLayout.findViewById(R.id.tv_area);
            areaDrawingView = (DrawingView)this.areaFilterLayout.findViewById(R.id.dv_area);
            areaDrawingView.setDrawingViewListener(this);
            areaDrawingView.setTag(1);

            priceFilterLayout = (FrameLayout)this.getView().findViewById(R.id.fl_filter_price);
            priceFilterLayout.setOnClickListener(this);
            priceText = (TextView)this.priceFilterLayout.findViewById(R.id.tv_price);
            priceDrawingView = (DrawingView)this.priceFilterLayout.findViewById(R.id.dv_price);
            priceDrawingView.setDrawingViewListener(this);
            priceDrawingView.setTag(2);

            moreFilterLayout = (FrameLayout)this.getView().findViewById(R.id.fl_filter_more);
            moreFilterLayout.setOnClickListener(this);
            moreText = (TextView)this.moreFilterLayout.findViewById(R.id.tv_more);
            moreDrawingView = (DrawingView)this.moreFilterLayout.findViewById(R.id.dv_more);
            moreDrawingView.setDrawingViewListener(this);
            moreDrawingView.setTag(3);

            // With child categories, the four tabs share the width equally (270 px each on a 1080
            // px screen). Without them, the category tab collapses to 0 and the other three take
            // 360 px each.
            if (childrenCount > 0) {
                this.categoryFilterLayout.getLayoutParams().width = dm.widthPixels / 4;
                this.areaFilterLayout.getLayoutParams().width = this.categoryFilterLayout.getLayoutParams().width;
                this.priceFilterLayout.getLayoutParams().width = this.categoryFilterLayout.getLayoutParams().width;
                this.moreFilterLayout.getLayoutParams().width = this.categoryFilterLayout.getLayoutParams().width;
            } else {
                this.categoryFilterLayout.getLayoutParams().width = 0;
                this.areaFilterLayout.getLayoutParams().width = dm.widthPixels / 3;
                this.priceFilterLayout.getLayoutParams().width = this.areaFilterLayout.getLayoutParams().width;
                this.moreFilterLayout.getLayoutParams().width = this.areaFilterLayout.getLayoutParams().width;
            }

            TextView searchText = (TextView)this.getView().findViewById(R.id.tv_search);
            // A non-blank keyword from the arguments is shown as the search label. Otherwise the
            // label is a prompt built from the category's text, the same rule afterTextChanged
            // applies.
            if (keyword != null && keyword.trim().length() > 0) {
                searchText.setText(keyword);
            } else {
                searchText.setText(String.format("搜索\"%s\"类目", this.rootCategory.getString("text")));
            }

            EditText searchEdit = (EditText)headerLayout.findViewById(R.id.edt_search);
            // Single-line editing makes Enter arrive as an editor action, which onEditorAction
            // turns into a search.
            searchEdit.setSingleLine();
            searchEdit.addTextChangedListener(this);
            searchEdit.setOnEditorActionListener(this);

            // Tapping this overlay enters search mode. It is hidden while searching, and onClick
            // uses its visibility to decide what the publish button does.
            keywordButton = (Button)searchLayout.findViewById(R.id.btn_keyword);
            keywordButton.setOnClickListener(this);
        }
    }

    /**
     * Resets all four tab labels to dark gray, rewrites their texts from the current selections,
     * and then colours only the tab for filter (-1 colours none). When selectedAreaIndex or
     * priceIndex is above 0 it reads areas or priceRanges, so those lists must be loaded first.
     */
    private void highlightFilter(int filter) {

        categoryText.setTextColor(Color.DKGRAY);
        areaText.setTextColor(Color.DKGRAY);
        priceText.setTextColor(Color.DKGRAY);
        moreText.setTextColor(Color.DKGRAY);

        this.categoryText.setText(this.selectedCategory.getString("text"));
        // Index 0 is the "no choice" entry; for example, selectedAreaIndex 3 shows
        // areas.get(2).name, and priceIndex 1 shows the first price range.
        if (selectedAreaIndex == 0) {
            this.areaText.setText("全国");
        } else {
            Area area = this.areas.get(selectedAreaIndex - 1);
            this.areaText.setText(area.name);
        }

        if (priceIndex == 0) {
            this.priceText.setText("价格");
        } else {
            NamedId namedId = this.priceRanges.get(priceIndex - 1);
            this.priceText.setText(namedId.name);
        }

        int highlightColor = ContextCompat.getColor(this.getActivity(), R.color.colorAccentDark_light);
        if (filter == 0) {
            categoryText.setTextColor(highlightColor);
        } else if (filter == 1) {
            areaText.setTextColor(highlightColor);
        } else if (filter == 2) {
            priceText.setTextColor(highlightColor);
        } else if (filter == 3) {
            moreText.setTextColor(highlightColor);
        }

        // The arrows are redrawn so onDraw picks up the new selectedFilter.
        categoryDrawingView.invalidate();
        areaDrawingView.invalidate();
        priceDrawingView.invalidate();
        moreDrawingView.invalidate();
    }

    /**
     * Builds the product list: adapter, divider, bouncing layout manager with its offset provider,
     * refresh header, and endless paging of 20 items. Endless loading does not fire at start-up;
     * reloads come from onIndexChanged or onEditorAction.
     */
    private void initProductList() {

        productRecyclerView = (RecyclerView)this.getView().findViewById(R.id.recycler_view);
        productAdapter = new FlexibleAdapter<FlexibleItem>(null);
        productAdapter.setAnimationOnScrolling(true);
        productRecyclerView.setAdapter(productAdapter);
        productRecyclerView.setHasFixedSize(true);

        // Define divider
        DividerBuilder dividerBuilder = new DividerBuilder(this.getActivity())
                .addItemViewType(R.layout.saleproduct_my_product, 0, 1, 0, 0).withEdge(false);
        productRecyclerView.addItemDecoration(dividerBuilder);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)productRecyclerView.getItemAnimator();
        // Change animations are off, so an updated row is redrawn in place instead of
        // cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);

        // Height of the refresh header. It is reused below for the bounce setup, the first scroll
        // and adjustProductScroll's top bound.
        final int offsetY = DisplayUtils.dpToPx(this.getActivity(), 60.0f);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(productRecyclerView);
        layoutManager.setBounceCallback(this, 0, offsetY, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {

                int offset = Integer.MIN_VALUE;

                if (layoutManager.getItemCount() > 0) {

                    int position = layoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if (position == RecyclerView.NO_POSITION) {
                        // no visible child
                    } else {
                        view = layoutManager.findViewByPosition(position);
                    }
                    if (view != null) {
                        int imageTop = layoutManager.getDecoratedTop(view);
                        float imageHeight = DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 60.0f);
                        // 一行三个
                        int widthPixels = getActivity().getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 64.0f);
                        // Estimated product row height: a third of the width left after 64dp, plus
                        // 120dp, plus 1 px. At density 3 on a 1080 px screen: (1080 - 192) / 3 +
                        // 360 + 1 = 657.
                        int itemHeight = widthPixels / 3 + DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 120.0f) + 1;
                        if (position == 0) {
                            offset = (int) (-imageTop + 0.5f);
                        } else {
                            // With those numbers, position 3 with its top at -100 gives 180 + 2 *
                            // 657 + 100 = 1594; the 0.5 rounds before truncation.
                            offset = (int) (imageHeight + (position - 1) * itemHeight - imageTop + 0.5f);
                        }
                    }
                }
                return offset;
            }
        });

        // 设置滚动范围
        productRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the bounds are set and the list scrolled
                // only once, after the first layout has given the view its height.
                productRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SaleProductListFragment.this.adjustProductScroll();

                // 将offsetY以外的部分滚屏
                int height = DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 60.0f);
                // Scrolls the 60dp refresh header out of view, so the list opens at its first
                // product.
                productRecyclerView.scrollBy(0, height);
            }
        });

        this.refreshItem = new OverscrollToRefreshItem(offsetY);
        this.productAdapter.addScrollableHeader(this.refreshItem);
        // Endless loading calls onLoadMore with a LoadMoreItem row at the end. loadProducts sends
        // the page size as request_count.
        this.productAdapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setLoadingMoreAtStartUp(false);
    }

    // 设置列表的显示范围
    private void adjustProductScroll() {

        if (this.getActivity() != null) {

            int offsetY = DisplayUtils.dpToPx(this.getActivity(), 60.0f);

            // 一行三个
            int widthPixels = this.getActivity().getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(this.getActivity(), 64.0f);
            int itemHeight = widthPixels / 3 + DisplayUtils.dpToPx(this.getActivity(), 120.0f) + 1;
            int itemCount = this.productAdapter.getCurrentItems().size();
            // Two adapter rows are left out of the count, clamped at 0 for small lists. For
            // example, 12 rows at density 3 with 657 px rows give 180 + 120 + 10 * 657 = 6870, so
            // an 1800 px list gets a bottom bound of 5070.
            itemCount -= 2;
            if (itemCount < 0)
                itemCount = 0;
            int totalHeight = DisplayUtils.dpToPx(this.getActivity(), 60.0f) + DisplayUtils.dpToPx(this.getActivity(), 40.0f) + itemHeight * itemCount;

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)this.productRecyclerView.getLayoutManager();

            int bounceState = layoutManager.getBounceState(2);
            // When bounce state 2 equals 3, the top bound is 0 and the list can scroll up onto the
            // refresh header. Otherwise the top bound is offsetY, which keeps the 60dp header
            // above the visible area. The bottom bound is never below the top.
            if (bounceState == 3) {
                layoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - this.productRecyclerView.getHeight()));
            } else {
                layoutManager.setBounds(0, offsetY, 0, Math.max(offsetY, totalHeight - this.productRecyclerView.getHeight()));
            }
        }
    }

    /**
     * Must run after initViews. It highlights no tab, which is safe before areas and prices exist
     * because both indexes are still 0. It then requests child categories if needed, fills areas,
     * prices and location, and sets up the drop-down and second-level lists, each with an offset
     * provider and a one-time bound setup.
     */
    private void initFilterLists() {

        this.highlightFilter(-1);

        // 标准分类
        if (rootCategory.getIntValue("children_count") > 0) {
            JSONArray array = rootCategory.getJSONArray("children");
            if (array == null || array.size() <= 0) {
                requestChildCategories();
            }
        }

        // The order matters: areas and priceRanges must exist before any tab can open, and
        // loadLocation may call back into onAddressResolved, which reads areas.
        this.loadAreas();
        this.initPriceRanges();

        this.loadLocation();

        // 过滤选项
        filterRecyclerView = (RecyclerView)this.getView().findViewById(R.id.filter_recycler_view);
        filterAdapter = new FlexibleAdapter<FlexibleItem>(null);
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setHasFixedSize(true);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)filterRecyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(filterRecyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {

                int offset = Integer.MIN_VALUE;

                if (layoutManager.getItemCount() > 0) {

                    int position = layoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if (position == RecyclerView.NO_POSITION) {
                        // no visible child
                    } else {
                        view = layoutManager.findViewByPosition(position);
                    }
                    if (view != null) {
                        int imageTop = layoutManager.getDecoratedTop(view);
                        if (SaleProductListFragment.this.selectedFilter == 3) { // 筛选 特殊处理
                            if (position == 0) {
                                offset = -imageTop;
                            } else {
                                offset = DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 44.0f) * (position - 1) + DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 96.0f) - imageTop;
                            }
                        } else {
                            // For example, position 4 with its top at -30 at density 3 gives 132 *
                            // 4 + 30 = 558.
                            offset = DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 44.0f) * position - imageTop;
                        }
                    }
                }
                return offset;
            }
        });

        // 设置滚动范围
        filterRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                filterRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Runs once, after the first layout, with selectedFilter still -1, so no bound is
                // set yet; populateFilterItems sets the bounds again when a tab opens.
                SaleProductListFragment.this.adjustFilterScroll();
            }
        });

        // 二级类目
        this.filterChildRecyclerView = (RecyclerView)this.getView().findViewById(R.id.filter_child_recycler_view);
        this.childFilterAdapter = new FlexibleAdapter<FlexibleItem>(null);
        this.filterChildRecyclerView.setAdapter(this.childFilterAdapter);
        this.filterChildRecyclerView.setHasFixedSize(true);

        SimpleItemAnimator itemAnimator2 = (SimpleItemAnimator)this.filterChildRecyclerView.getItemAnimator();
        itemAnimator2.setSupportsChangeAnimations(false);

        final BounceLinearLayoutManager childLayoutManager = new BounceLinearLayoutManager(this.filterChildRecyclerView);
        childLayoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {

                int offset = Integer.MIN_VALUE;

                if (childLayoutManager.getItemCount() > 0) {

                    int position = childLayoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if (position == RecyclerView.NO_POSITION) {
                        // no visible child
                    } else {
                        view = childLayoutManager.findViewByPosition(position);
                    }
                    if (view != null) {
                        int imageTop = childLayoutManager.getDecoratedTop(view);
                        // Second-level rows are all 44dp; there is no special first row here.
                        offset = DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 44.0f) * position - imageTop;
                    }
                }
                return offset;
            }
        });

        // 设置滚动范围
        this.filterChildRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SaleProductListFragment.this.filterChildRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SaleProductListFragment.this.adjustChildFilterScroll();
            }
        });
    }

    // 设置滚动范围 过滤选项专用
    private void adjustFilterScroll() {

        if (this.getActivity() != null) {

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) this.filterRecyclerView.getLayoutManager();
            // The assigned layout height is used rather than the measured one, so the bounds are
            // right even before the next layout pass.
            int height = this.filterRecyclerView.getLayoutParams().height;
            if (selectedFilter == 0) {  // 类型
                JSONArray array = rootCategory.getJSONArray("children");
                int cellHeight = DisplayUtils.dpToPx(this.getActivity(), 44.0f);
                int itemHeight = (array != null ? array.size() : 0) + 1;
                layoutManager.setBounds(0, 0, 0, Math.max(0, cellHeight * itemHeight - height));
            } else if (selectedFilter == 1) {   // 区域
                int cellHeight = DisplayUtils.dpToPx(this.getActivity(), 44.0f);
                int itemHeight = (this.areas != null ? this.areas.size() : 0) + 1;
                layoutManager.setBounds(0, 0, 0, Math.max(0, cellHeight * itemHeight - height));
            } else if (selectedFilter == 2) {   // 价格
                int cellHeight = DisplayUtils.dpToPx(this.getActivity(), 44.0f);
                int itemHeight = 1 + this.priceRanges.size();
                layoutManager.setBounds(0, 0, 0, Math.max(0, cellHeight * itemHeight - height));
            } else if (selectedFilter == 3) {   // 筛选
                // 固定高度
                layoutManager.setBounds(0, 0, 0, Math.max(0, DisplayUtils.dpToPx(this.getActivity(), 156.0f) - height));
            }

        }
    }

    // 设置滚动范围 二级分类专用
    private void adjustChildFilterScroll() {

        if (this.getActivity() != null) {

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) this.filterChildRecyclerView.getLayoutManager();
            if (selectedFilter == 0 && selectedParentCategory != rootCategory) {  // 类型
                int height = this.filterRecyclerView.getLayoutParams().height;
                int cellHeight = DisplayUtils.dpToPx(this.getActivity(), 44.0f);
                JSONArray array = selectedParentCategory.getJSONArray("children");
                int itemHeight = (array != null ? array.size() : 0);
                layoutManager.setBounds(0, 0, 0, Math.max(0, cellHeight * itemHeight - height));
            }
        }
    }

    /**
     * Fetches the root category's children on the thread-pool executor and stores a non-empty JSON
     * array under "children". Without a network nothing happens. The filter rows are not rebuilt
     * here, so the new count appears the next time populateFilterItems runs.
     */
    private void requestChildCategories() {

        MyApplication application = (MyApplication)this.getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(this.getActivity())) {

            DeviceToken deviceToken = DeviceToken.load();
            // With no stored token, an empty device_token is sent.
            String token = deviceToken == null ? "" : deviceToken.deviceToken;

            HttpTask task = new HttpTask() {

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    // The answer is dropped once the fragment is detached, and an empty body or
                    // empty array leaves rootCategory as it was.
                    if (SaleProductListFragment.this.getActivity() != null) {
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray array = JSON.parseArray(response.body);
                            if (array != null && array.size() > 0) {
                                SaleProductListFragment.this.rootCategory.put("children", array);
                            }
                        }
                    }
                }
            };

            String url = application.getApiBaseUrl() + "api/Category/GetTradeClassList";
            HashMap<String, String> params = new HashMap<>();
            // parent_id is the root's id as text; a missing id reads as 0.
            params.put("parent_id", Integer.toString(this.rootCategory.getIntValue("id")));
            params.put("load_child_flag", "1");
            params.put("device_type", "1");
            params.put("device_token", token);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Picks a home area from the first source that yields one: saved login address, saved
     * coordinates (reverse geocoded), member address, member current location, then member area id
     * and name. It then appends that area's level-3 children, or lists the level-2 areas under id
     * 0 when nothing was found.
     */
    private void loadAreas() {

        MyApplication application = (MyApplication)getActivity().getApplicationContext();
        SharedPreferences preferences = application.getSharedPreferences("login", 0);

        this.areas = new ArrayList<>();
        String address = preferences.getString("loginaddress", "");
        if (address == null || address.trim().length() <= 0) {

        } else {
            // The address is split down to level 2, and the last part is taken as the home area.
            List<Area> areas = LocationHelper.splitAddressByLevel(address, (byte) 2);
            if (areas != null && areas.size() > 0) {
                this.areas.add(areas.get(areas.size() - 1));
            }
        }
        if (this.areas.size() <= 0) {
            // The defaults -181 and -91 fail the range check, so a missing coordinate never starts
            // a lookup. The answer arrives through onAddressResolved, and each later step runs
            // whenever the list is still empty at that point.
            float geoLongitude = preferences.getFloat("longitude", -181.0f);
            float geoLatitute = preferences.getFloat("latitude", -91.0f);
            if (geoLongitude >= -180.0f && geoLatitute >= -90.0f) {
                LocationHelper.getInstance().reverseGeocode(application, geoLatitute, geoLongitude, this);
            }
        }
        if (this.areas.size() <= 0) {
            // Only a logged-in member, with memberId above 0, supplies the remaining fallbacks.
            if (application.member.memberId > 0) {
                if (application.member.address != null && application.member.address.trim().length() > 0) {
                    List<Area> areas = LocationHelper.splitAddressByLevel(application.member.address, (byte) 2);
                    if (areas != null && areas.size() > 0) {
                        this.areas.add(areas.get(areas.size() - 1));
                    }
                }
            }
        }
        if (this.areas.size() <= 0) {
            if (application.member.memberId > 0) {
                if (application.member.curLocation != null && application.member.curLocation.length() > 0 ) {
                    // curLocation is "longitude,latitude": for "10.5,20.25" the lookup gets
                    // latitude 20.25 and longitude 10.5. A string with no comma or with more than
                    // one comma is skipped.
                    String[] parts = application.member.curLocation.split(",");
                    if (parts != null && parts.length == 2) {
                        if (Float.valueOf(parts[0]) >= -180.0f && Float.valueOf(parts[1]) >= -90.0f) {
                            LocationHelper.getInstance().reverseGeocode(application, Float.valueOf(parts[1]), Float.valueOf(parts[0]), this);
                        }
                    }
                }
            }
        }
        if (this.areas.size() <= 0) {
            if (application.member.memberId > 0) {
                // This fallback uses both the stored id and name, and needs an id above 0 and a
                // non-blank name.
                if (application.member.areaId > 0 && application.member.areaName != null && application.member.areaName.trim().length() > 0) {
                    Area newArea = new Area();
                    newArea.id = application.member.areaId;
                    newArea.name = application.member.areaName;
                    this.areas.add(newArea);
                }
            }
        }
        // The result is either [home area, its level-3 children...] or only level-2 areas;
        // selectedAreaIndex later counts from 1 into this list.
        if (this.areas.size() <= 0) {
            List<Area> provinceList = Area.listChildren(0, 2);
            if (provinceList != null && provinceList.size() > 0) {
                this.areas.addAll(provinceList);
            }
        } else {
            List<Area> children = Area.listChildren(this.areas.get(0).id, 3);
            if (children != null && children.size() > 0) {
                this.areas.addAll(children);
            }
        }
    }

    private void initPriceRanges() {
        // Ids 1 to 8 match the priceIndex values that loadProducts turns into price bounds; index
        // 0 stays free for "any price".
        this.priceRanges = new ArrayList<>(6);

        NamedId item = new NamedId(1L, "600元以下");
        this.priceRanges.add(item);

        item = new NamedId(2L, "600-1000元");
        this.priceRanges.add(item);

        item = new NamedId(3L, "1000-1500元");
        this.priceRanges.add(item);

        item = new NamedId(4L, "1500-2000元");
        this.priceRanges.add(item);

        item = new NamedId(5L, "2000-3000元");
        this.priceRanges.add(item);

        item = new NamedId(6L, "3000-5000元");
        this.priceRanges.add(item);

        item = new NamedId(7L, "5000-8000元");
        this.priceRanges.add(item);

        item = new NamedId(8L, "8000元以上");
        this.priceRanges.add(item);
    }

    /**
     * Seeds location from the saved coordinates when both are in range, then asks for a fresh fix.
     * The answer arrives in onAddressResolved, which overwrites location and may rebuild areas.
     */
    private void loadLocation() {
        MyApplication application = (MyApplication)this.getActivity().getApplicationContext();
        SharedPreferences preferences = application.getSharedPreferences("login", 0);
        float geoLongitude = preferences.getFloat("longitude", -181.0f);
        float geoLatitute = preferences.getFloat("latitude", -91.0f);
        if (geoLongitude >= -180.0f && geoLatitute >= -90.0f) {
            // set(x, y) stores latitude in x and longitude in y, the layout loadProducts expects.
            this.location.set(geoLatitute, geoLongitude);
        }

        LocationHelper.getInstance().startLocation(application, this);
    }

    /**
     * Scrolls the drop-down back to the top by its current offset, then builds one row per entry
     * of the open filter, plus the index-0 row. The rows are swapped in 300 ms later and the
     * bounds recomputed. With selectedFilter -1, only the scroll happens.
     */
    private void populateFilterItems() {

        BounceHost layoutManager = (BounceHost)this.filterRecyclerView.getLayoutManager();
        this.filterRecyclerView.scrollBy(0, -layoutManager.getOffsetY());

        if (selectedFilter == 0) {      // 0 品类按钮

            final List<FlexibleItem> filterItems = new ArrayList<>();

            JSONArray array = rootCategory.getJSONArray("children");

            // With no children array, one row is still added for the index-0 entry; 5 children
            // give 6 rows.
            int itemCount = array == null ? 1 : array.size() + 1;
            for (int i = 0; i < itemCount; i++) {
                filterItems.add(new SaleProductListFilterItem(this));
            }
            this.filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SaleProductListFragment.this.filterAdapter.updateDataSet(filterItems);
                    SaleProductListFragment.this.adjustFilterScroll();
                }
            }, 300);

            // The category filter also rebuilds the second-level list for the current parent.
            this.populateChildFilter();
        } else if (selectedFilter == 1) {   // 1 区域按钮

            final List<FlexibleItem> filterItems = new ArrayList<>();
            // Counted the same way as the categories; for example, a home area with 12 children
            // gives 13 areas and 14 rows.
            int itemCount = this.areas == null ? 1 : this.areas.size() + 1;
            for (int i = 0; i < itemCount; i++) {
                filterItems.add(new SaleProductListFilterItem(this));
            }
            this.filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SaleProductListFragment.this.filterAdapter.updateDataSet(filterItems);
                    SaleProductListFragment.this.adjustFilterScroll();
                }
            }, 300);
        } else if (selectedFilter == 2) {   // 2 价格按钮

            final List<FlexibleItem> filterItems = new ArrayList<>();
            for (int i = 0; i < priceRanges.size() + 1; i++) {
                filterItems.add(new SaleProductListFilterItem(this));
            }
            this.filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SaleProductListFragment.this.filterAdapter.updateDataSet(filterItems);
                    SaleProductListFragment.this.adjustFilterScroll();
                }
            }, 300);
        } else if (selectedFilter == 3) {   // 3 更多按钮

            final List<FlexibleItem> filterItems = new ArrayList<>();
            // The more filter always has exactly two rows, a slider and a footer, which is what
            // the 96dp first row and the fixed 156dp height assume.
            filterItems.add(new SaleProductListSliderValueItem(this));
            filterItems.add(new SaleProductListOtherFilterFooterItem(this));
            this.filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SaleProductListFragment.this.filterAdapter.updateDataSet(filterItems);
                    SaleProductListFragment.this.adjustFilterScroll();
                }
            }, 300);
        }
    }

    @Override
    public void onAddressResolved(double latitude, double longitute, String formattedAddress, List<Area> areas) {

        this.location.set((float)latitude, (float)longitute);

        // 显示三级地址
        Area parentArea = null;
        // A null list is treated as empty: the location is still stored, and the area list stays
        // as it was.
        if (areas == null) areas = new ArrayList<>();
        for (Area area : areas) {
            if (area.levelId > 2)
                break;
            parentArea = area;
        }

        if (parentArea != null) {
            List<Area> children = Area.listChildren(parentArea.id, 3);
            // A chosen area keeps the list it was chosen from, so selectedAreaIndex stays valid.
            if (this.selectedAreaIndex == 0 && children != null && children.size() > 0) {
                this.areas.clear();
                this.areas.add(parentArea);
                this.areas.addAll(children);
            }
        }

        this.populateFilterItems();
    }

    /**
     * Shows the second-level panel (rightMargin 0) only for filter 0, when a parent other than the
     * root is chosen and its children_count is above 0. Every other case pushes the panel off
     * screen by its own width.
     */
    public void updateFilterPanel(int filterIndex) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.filterPanel.getLayoutParams();
        if (filterIndex == 0) {
            if (this.selectedParentCategory != this.rootCategory) {
                if (this.selectedParentCategory.getIntValue("children_count") > 0) {
                    params.rightMargin = 0;
                } else {
                    params.rightMargin = -params.width;
                }
            } else {
                params.rightMargin = -params.width;
            }
        } else {
            params.rightMargin = -params.width;
        }
        this.filterPanel.setLayoutParams(params);
        this.filterPanel.requestLayout();
    }

    @Override
    public void onIndexChanged(int anInt, int anInt2, int anInt3) {
        if (anInt2 == 3) {
            this.loadProducts(true);
        }

        if (anInt == 2) {
            this.refreshItem.updateState(anInt2, anInt3);
        }
    }

    @Override
    public boolean onTouchEvent(DrawingView drawingView, MotionEvent motionEvent) {
        // Returning false leaves touches unconsumed, so taps fall through to the tab layouts'
        // click listeners.
        return false;
    }

    @Override
    public void onDraw(DrawingView drawingView, Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        int arrowLength = DisplayUtils.dpToPx(drawingView.getContext(), 8.0f);
        int halfArrowLength = DisplayUtils.dpToPx(drawingView.getContext(), 4.0f);
        int state = Integer.parseInt(drawingView.getTag().toString());

        int highlightColor = ContextCompat.getColor(drawingView.getContext(), R.color.colorAccentDark_light);

        if (state == 666) {
            paint.setColor(highlightColor);
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(halfArrowLength, halfArrowLength);
            path.lineTo(0, arrowLength);
            path.close();
            canvas.drawPath(path, paint);
        } else if (state == selectedFilter) {
            paint.setColor(highlightColor);
            Path path = new Path();
            path.moveTo(halfArrowLength, 0);
            path.lineTo(arrowLength, halfArrowLength);
            path.lineTo(0, halfArrowLength);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            paint.setColor(0xFFCACACA);
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(arrowLength, 0);
            path.lineTo(halfArrowLength, halfArrowLength);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    // updateFooter: false 滚到最下面自动加载, true 切换时加载
    public void loadProducts(final boolean updateFooter) {

        // Builds one request from the current selections. A reload (true) shows the loading dialog
        // and excludes nothing, sending "0"; a load-more sends the ids already listed. Without a
        // network, the pending refresh or load-more is ended at once.
        final MyApplication application = (MyApplication)this.getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(this.getActivity())) {

            if (updateFooter) {
                LoadingDialogFragment.showLoading(this.getActivity());
            }

            String excludeIds = "";
            if (updateFooter) {
                excludeIds = "0";
            } else {
                // 用当前列表中所有产品的ID填充exclude_ids
                for (int i = 0; i < this.productAdapter.getItemCount(); i++) {
                    if (this.productAdapter.getItem(i) instanceof MyProductItem) {
                        MyProductItem item = (MyProductItem)productAdapter.getItem(i);
                        if (item != null) {
                            excludeIds += String.format("%d,", item.product.getIntValue("id"));
                        }
                    }
                }
                if (excludeIds.length() > 0) {
                    excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                } else {
                    excludeIds = "0";
                }
            }

            DeviceToken deviceToken = DeviceToken.load();
            String token = deviceToken == null ? "" : deviceToken.deviceToken;

            final int categoryId = this.selectedCategory.getIntValue("id");
            // Index 0 sends area 0; any other index reads the area at index - 1.
            final int areaId = this.selectedAreaIndex > 0 ? this.areas.get(this.selectedAreaIndex - 1).id : 0;

            int lowerPrice = 0, highPrice = 0;

            // priceIndex picks bounds that follow priceRanges. Index 0 sends 0 and 0, index 3
            // sends 1000 to 1500, and index 8 sends 8000 with high 0.
            if (this.priceIndex == 1) {
                lowerPrice = 0;
                highPrice = 600;
            } else if (this.priceIndex == 2) {
                lowerPrice = 600;
                highPrice = 1000;
            } else if (this.priceIndex == 3) {
                lowerPrice = 1000;
                highPrice = 1500;
            } else if (this.priceIndex == 4) {
                lowerPrice = 1500;
                highPrice = 2000;
            } else if (this.priceIndex == 5) {
                lowerPrice = 2000;
                highPrice = 3000;
            } else if (this.priceIndex == 6) {
                lowerPrice = 3000;
                highPrice = 5000;
            } else if (this.priceIndex == 7) {
                lowerPrice = 5000;
                highPrice = 8000;
            } else if (this.priceIndex == 8) {
                lowerPrice = 8000;
                highPrice = 0;
            }

            HttpTask task = new HttpTask() {

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    if (SaleProductListFragment.this.getActivity() != null) {

                        // The reload flag is read from response.headers under the same key put
                        // into userData below. A reload always dismisses the loading dialog, even
                        // when the body is empty.
                        boolean flag = response.headers.getBoolean("flag");

                        if (flag) {
                            LoadingDialogFragment.dismissLoading(SaleProductListFragment.this.getActivity());
                        }

                        // With an empty body the list is left as it is, but the refresh header is
                        // released or the load-more is completed.
                        if (response.body != null && response.body.length() > 0) {

                            JSONArray array = JSON.parseArray(response.body);

                            final List<FlexibleItem> productItems = new ArrayList<>();

                            if (array != null && array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    productItems.add(new MyProductItem(jsonObject));
                                }
                            }

                            // Reload: releases the bounce on index 2 and sets the header to state
                            // 4 at once, then swaps in the whole new list 300 ms later.
                            if (flag) { // 切换类型

                                BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)SaleProductListFragment.this.productRecyclerView.getLayoutManager();
                                layoutManager.releaseBounce(2);

                                SaleProductListFragment.this.refreshItem.updateState(4, 0);

                                SaleProductListFragment.this.productRecyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SaleProductListFragment.this.productAdapter.updateDataSet(productItems);
                                        SaleProductListFragment.this.adjustProductScroll();
                                    }
                                }, 300);
                            } else {    // 加载更多
                                SaleProductListFragment.this.productRecyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends the page and ends the load-more state;
                                        // adjustProductScroll then extends the bottom bound to the
                                        // new length.
                                        SaleProductListFragment.this.productAdapter.onLoadMoreComplete(productItems);
                                        SaleProductListFragment.this.adjustProductScroll();
                                    }
                                }, 300);
                            }
                        } else if (flag) {
                            ((BounceLinearLayoutManager)SaleProductListFragment.this.productRecyclerView.getLayoutManager()).releaseBounce(2);
                            SaleProductListFragment.this.refreshItem.updateState(4, 0);
                        } else {
                            // An empty body on load-more still completes with no items, so the
                            // adapter's load-more row is finished.
                            SaleProductListFragment.this.productAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                        }
                    }
                }
            };

            String url = application.getApiBaseUrl() + "api/SaleProduct/GetProducts";
            HashMap<String, String> params = new HashMap<>();
            params.put("member_id", "0");
            // The keyword goes through MyApplication.encode before being sent.
            params.put("keyword", MyApplication.encode(this.keyword));
            params.put("category_id", Integer.toString(categoryId));
            params.put("area_id", Integer.toString(areaId));
            params.put("distance", Integer.toString(this.distance));
            params.put("lower_price", Integer.toString(lowerPrice));
            params.put("high_price", Integer.toString(highPrice));
            // Longitude comes from y and latitude from x; before any fix these are -181 and -91.
            params.put("longitude", Float.toString(this.location.y));
            params.put("latitude", Float.toString(this.location.x));
            // The same page size the adapter was given (20), so a full page and the endless
            // threshold agree.
            params.put("request_count", Integer.toString(productAdapter.getEndlessPageSize()));
            params.put("exclude_ids", excludeIds);
            params.put("device_type", "1");
            params.put("device_token", token);

            Bundle userData = new Bundle();
            userData.putBoolean("flag", updateFooter);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, userData).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        } else if (updateFooter) {
            // Posted: a pull-to-refresh starts inside the bounce callback, which must finish first.
            refreshItem.endRefresh(productRecyclerView);
        } else {
            this.productAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

        if (!animating) {
            this.keyword = textView.getText().toString();
            this.onClick((Button)this.headerLayout.findViewById(R.id.btn_publish));

            // 强制隐藏筛选窗口
            if (this.selectedFilter != -1) {
                this.toggleFilter(-1);
            }

            this.loadProducts(true);     // 重载产品
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        EditText editText = (EditText)this.headerLayout.findViewById(R.id.edt_search);
        ImageView searchIcon = (ImageView)this.headerLayout.findViewById(R.id.iv_search);
        TextView searchText = (TextView)this.headerLayout.findViewById(R.id.tv_search);
        if (editText.getText() == null || editText.getText().length() <= 0) {
            searchIcon.setVisibility(View.VISIBLE);
            searchText.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
        }

        this.keyword = editable.toString().trim();
        if (keyword != null && keyword.trim().length() > 0) {
            searchText.setText(keyword);
        } else {
            searchText.setText(String.format("搜索\"%s\"类目", this.rootCategory.getString("text")));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Scrolls the second-level list back to the top and rebuilds it with one row per child of the
     * chosen parent. When the root is selected it gets an empty list, which clears any old rows;
     * the change is applied 300 ms later with new bounds.
     */
    public void populateChildFilter() {
        BounceHost layoutManager = (BounceHost)this.filterChildRecyclerView.getLayoutManager();
        this.filterChildRecyclerView.scrollBy(0, -layoutManager.getOffsetY());

        final List<FlexibleItem> subItems = new ArrayList<>();

        if (this.selectedParentCategory != this.rootCategory) {
            JSONArray childArray = this.selectedParentCategory.getJSONArray("children");
            if (childArray != null && childArray.size() > 0) {
                for (int i = 0; i < childArray.size(); i++) {
                    subItems.add(new SaleProductListFilterItem(SaleProductListFragment.this));
                }
            }
        }

        this.filterChildRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                SaleProductListFragment.this.childFilterAdapter.updateDataSet(subItems);
                SaleProductListFragment.this.adjustChildFilterScroll();
            }
        }, 300);

    }

    /**
     * Opens, switches or closes the drop-down. filterIndex -1 closes it, and so does tapping the
     * tab of the filter already open. The height is the content height capped by the free screen
     * height. selectedFilter and the tab highlight change before the 200 ms slide starts, and
     * populateFilterItems runs last with the new selectedFilter.
     */
    public void toggleFilter(int filterIndex) {

        int filterCellHeight = 0;
        if (filterIndex == 0) {
            JSONArray array = rootCategory.getJSONArray("children");
            // Content height in dp: 44 per row, including the index-0 row, or a fixed 156 for the
            // more filter; -1 leaves it 0.
            filterCellHeight = 44 * (array == null ? 1 : array.size() + 1);
        } else if (filterIndex == 1) {
            filterCellHeight = 44 * (areas == null ? 1 : areas.size() + 1);
        } else if (filterIndex == 2) {
            filterCellHeight= 44 * (priceRanges.size() + 1);
        } else if (filterIndex == 3) {
            filterCellHeight= 156;
        }

        filterCellHeight = DisplayUtils.dpToPx((Context) this.getActivity(), (float) filterCellHeight);

        // Free height is the screen minus the navigation and status bars, minus 88dp, minus
        // another 44dp when switchable, minus 20dp. For example, at density 3 with no navigation
        // bar: 1920 - 72 - 264 - 60 = 1524 px. The price filter's 396dp (1188 px) fits, so the
        // list becomes 1188 px tall.
        int targetFilterHeight = DisplayUtils.getScreenHeight(this.getActivity().getWindow()) - DisplayUtils.getNavigationBarHeight(this.getActivity()) - DisplayUtils.getStatusBarHeight(this.getActivity()) - DisplayUtils.dpToPx(this.getActivity(), 88.0f);
        if (switchable) {
            targetFilterHeight = targetFilterHeight - DisplayUtils.dpToPx(this.getActivity(), 44.0f);
        }
        targetFilterHeight -= DisplayUtils.dpToPx(this.getActivity(), 20.0f);
        if (filterIndex == -1) {
            // Closing keeps the current height, so the slide-up distance matches what is on
            // screen.
            targetFilterHeight = filterRecyclerView.getLayoutParams().height;
        } else if (filterCellHeight <= targetFilterHeight) {
            targetFilterHeight = filterCellHeight;
        }

        ViewGroup.LayoutParams params = filterRecyclerView.getLayoutParams();
        params.height = targetFilterHeight;
        filterRecyclerView.requestLayout();

        // The second-level panel gets the same height; adjustChildFilterScroll depends on this.
        if (filterIndex == 0) {
            params = filterPanel.getLayoutParams();
            params.height = targetFilterHeight;
            filterPanel.requestLayout();
        }

        this.updateFilterPanel(filterIndex);

        // Same index: opens the filter if the mask is hidden, otherwise closes it. A different
        // index: opens it if the mask is hidden, otherwise slides from the current position to the
        // new target.
        if (filterIndex == selectedFilter) {
            if (filterMaskLayout.getVisibility() != View.VISIBLE) {

                selectedFilter = filterIndex;
                highlightFilter(filterIndex);

                filterMaskLayout.setVisibility(View.VISIBLE);
                animating = true;

                filterMaskLayout.setBackgroundColor(Color.TRANSPARENT);
                // The list is placed fully above its slot before the slide, so it never shows at
                // its final position first.
                filterRecyclerView.setTranslationY(-targetFilterHeight);

                // The mask stays transparent during the slide and turns translucent black when the
                // slide ends or is cancelled.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", -targetFilterHeight, 0.0f);
                objectAnimator.setDuration(200);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {

                // Closing: state is cleared first, so the arrows and labels reset at once, and the
                // mask is hidden only when the slide finishes.
                selectedFilter = -1;
                highlightFilter(-1);

                animating = true;
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", 0.0f, -targetFilterHeight);
                objectAnimator.setDuration(200);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMaskLayout.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMaskLayout.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        } else {
            if (filterMaskLayout.getVisibility() != View.VISIBLE) {

                selectedFilter = filterIndex;
                highlightFilter(filterIndex);

                filterMaskLayout.setVisibility(View.VISIBLE);
                animating = true;

                filterMaskLayout.setBackgroundColor(Color.TRANSPARENT);
                filterRecyclerView.setTranslationY(-targetFilterHeight);

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", -targetFilterHeight, 0.0f);
                objectAnimator.setDuration(200);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {

                selectedFilter = filterIndex;
                highlightFilter(filterIndex);

                animating = true;

                // Starts from the list's current translation. With filterIndex -1 (a tap on the
                // mask), the end stays at -targetFilterHeight and the end callback hides the mask;
                // any other index slides to 0 behind a transparent mask.
                float startValue = filterRecyclerView.getTranslationY();
                float endValue = -targetFilterHeight;
                if (selectedFilter != -1) {
                    filterMaskLayout.setBackgroundColor(Color.TRANSPARENT);
                    endValue = 0.0f;
                }

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", startValue, endValue);
                objectAnimator.setDuration(200);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        if (selectedFilter == -1) {
                            filterMaskLayout.setVisibility(View.GONE);
                        } else {
                            filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        if (selectedFilter == -1) {
                            filterMaskLayout.setVisibility(View.GONE);
                        } else {
                            filterMaskLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        }

        // Runs after selectedFilter has its new value; when closing it is -1, so the rows are left
        // unchanged.
        this.populateFilterItems();
    }

    @Override
    public void onLoadMore() {
        loadProducts(false);    // 滚到末尾，自动加载更多
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.initViews();
        this.initProductList();
        this.initFilterLists();
    }

    @Override
    public void onClick(View view) {

        // Dispatches each click by view id or identity; every branch except back is ignored while
        // animating.
        final MyApplication application = (MyApplication)this.getActivity().getApplicationContext();
        if (view.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment)this.getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                // Navigation is delegated to the navigation fragment, if present; without one, the
                // back button does nothing.
                navigationFragment.popBack(true);
            }
        } else if (view.getId() == R.id.btn_publish) {

            if (!animating) {

                // The publish button has two roles. While searching (keywordButton hidden), it
                // leaves search mode; otherwise it opens the product editor.
                if (keywordButton.getVisibility() == View.GONE) {

                    this.animating = true;

                    // 使用键盘出现的动画来掩饰控件消失
                    final EditText editText = (EditText)headerLayout.findViewById(R.id.edt_search);
                    editText.post(new ShowKeyboardRunnable(editText));

                    final RelativeLayout searchLayout = (RelativeLayout)headerLayout.findViewById(R.id.rl_search);
                    final ImageView publishIcon = (ImageView) headerLayout.findViewById(R.id.iv_publish);
                    final ImageView searchIcon = (ImageView)headerLayout.findViewById(R.id.iv_search);
                    final TextView searchText = (TextView)headerLayout.findViewById(R.id.tv_search);
                    final Button backButton = (Button)headerLayout.findViewById(R.id.btn_back);
                    final ImageView backIcon = (ImageView)headerLayout.findViewById(R.id.iv_back);
                    final Button publishButton = (Button)headerLayout.findViewById(R.id.btn_publish);

                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new DecelerateInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float factor = Float.valueOf(valueAnimator.getAnimatedValue().toString());
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)searchLayout.getLayoutParams();
                            // The left margin moves from 15dp to 50dp. At factor 0.5 and density 3
                            // this is 0.5 * 45 + 0.5 * 150 + 0.5 = 98 px after truncation.
                            layoutParams.leftMargin = (int)((1 - factor) * DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 15.0f) +
                                    factor * DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 50.0f) + 0.5f);
                            searchLayout.setLayoutParams(layoutParams);
                            searchLayout.requestLayout();
                        }
                    });
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The normal header comes back only at the end, followed by hiding the
                            // keyboard, clearing the button text and hiding the edit box. A cancel
                            // only clears animating and leaves the header in search mode.
                            SaleProductListFragment.this.animating = false;
                            keywordButton.setVisibility(View.VISIBLE);

                            publishIcon.setVisibility(View.VISIBLE);
                            headerLayout.findViewById(R.id.tv_publish).setVisibility(View.VISIBLE);
                            searchText.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            backIcon.setVisibility(View.VISIBLE);
                            searchIcon.setVisibility(View.VISIBLE);

                            application.hideKeyboard(SaleProductListFragment.this.getActivity());
                            publishButton.setText("");
                            editText.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            SaleProductListFragment.this.animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    valueAnimator.start();
                } else {
                    // 发布

                    JSONObject product = new JSONObject();
                    // A draft for a new product: category from selectedCategory, id 0, price 0, a
                    // fixed unit pair and no media. The editor starts with the draft as an extra,
                    // sliding in from the bottom.
                    product.put("class_id", selectedCategory.getIntValue("id"));
                    product.put("class_name", selectedCategory.getString("text"));
                    product.put("id", new Integer(0));
                    product.put("price", new Float(0.0f));
                    product.put("unit", new Integer(15));
                    product.put("unit_name", "元/吨");
                    product.put("medias", new JSONArray());

                    Intent intent = new Intent(this.getActivity(), EditSaleProductActivity.class);
                    intent.putExtra("product", product);
                    this.getActivity().startActivity(intent);
                    this.getActivity().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                }
            }
        } else if (view == this.keywordButton) {

            if (!animating) {

                // Enters search mode: hides the back and publish controls at once, shows the edit
                // box and keyboard, and slides the box's left margin from 50dp to 15dp.
                this.animating = true;

                final RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
                final Button backButton = (Button) headerLayout.findViewById(R.id.btn_back);
                final ImageView backIcon = (ImageView) headerLayout.findViewById(R.id.iv_back);

                backButton.setVisibility(View.GONE);
                backIcon.setVisibility(View.GONE);

                final ImageView publishIcon = (ImageView) headerLayout.findViewById(R.id.iv_publish);

                final TextView searchText = (TextView)headerLayout.findViewById(R.id.tv_search);
                publishIcon.setVisibility(View.GONE);
                headerLayout.findViewById(R.id.tv_publish).setVisibility(View.GONE);
                searchText.setVisibility(View.GONE);

                final EditText editText = (EditText)headerLayout.findViewById(R.id.edt_search);
                editText.setVisibility(View.VISIBLE);
                editText.post(new ShowKeyboardRunnable(editText));

                final Button publishButton = (Button)headerLayout.findViewById(R.id.btn_publish);

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {

                    }
                    @Override public void onAnimationEnd(Animator animator) {

                        SaleProductListFragment.this.animating = false;

                        // At the end, keywordButton is hidden (which makes the publish button act
                        // as cancel), the button gets its cancel label, and the box is filled with
                        // keyword with the caret placed after it.
                        keywordButton.setVisibility(View.GONE);

                        publishButton.setText("取消");

                        editText.setText(keyword);
                        if (keyword != null && keyword.length() > 0) {
                            editText.setSelection(keyword.length());
                        }
                    }
                    @Override public void onAnimationCancel(Animator animator) {
                        SaleProductListFragment.this.animating = false;
                    }
                    @Override public void onAnimationRepeat(Animator animator) {
                    }
                });
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float factor = Float.valueOf(valueAnimator.getAnimatedValue().toString());
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)searchLayout.getLayoutParams();
                        layoutParams.leftMargin = (int)((1 - factor) * DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 50.0f) +
                                factor * DisplayUtils.dpToPx(SaleProductListFragment.this.getActivity(), 15.0f) + 0.5f);
                        searchLayout.setLayoutParams(layoutParams);
                        searchLayout.requestLayout();
                    }
                });
                valueAnimator.start();
            }
        } else if (view == this.categoryFilterLayout) {
            if (!animating) {
                // Each tab opens or switches to its own index; toggleFilter closes the panel when
                // that tab is already open.
                this.toggleFilter(0);
            }
        } else if (view == this.areaFilterLayout) {
            if (!animating) {
                this.toggleFilter(1);
            }
        } else if (view == this.priceFilterLayout) {
            if (!animating) {
                this.toggleFilter(2);
            }
        } else if (view == this.moreFilterLayout) {
            if (!animating) {
                this.toggleFilter(3);
            }
        } else if (view == filterMaskLayout) {
            if (!animating) {
                // A tap on the dimmed area closes whichever filter is open.
                this.toggleFilter(-1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as onCreateView requires; the views are
        // bound later in initViews.
        return inflater.inflate(R.layout.saleproduct_list_fragment, container, false);
    }
}
