/*
 * Shows a paged list of trade leads for one category, with four filter tabs (category, area, price
 * and "more") whose drop-down slides down over a dimming mask, and a header whose right-hand
 * button either publishes or cancels a search. onActivityCreated runs bindArguments,
 * setupRecyclerView and setupFilterLists in that order. The later steps use the root category and
 * the tab views that bindArguments sets up. The chosen filters are kept in public fields
 * (category, areaIndex, priceIndex, distance, the three mode indices, keyword and location), which
 * loadTradeleads reads to build each request. Results reach HttpTask's onPostExecute and are
 * applied only while the fragment still has an activity. The shared animating flag blocks taps
 * until a running header or drop-down animation has ended or been cancelled.
 */
package com.ixmenia.tradelead;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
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
import com.ixmenia.publish.PublishCategoryFragment;
import com.ixmenia.publish.PublishCategoryListFragment;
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
import com.solbetec.fragments.FragmentVisibilityListener;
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

public class TradeleadListFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, LocationHelper.AddressCallback, FlexibleAdapter.FlexibleAdapterListener, FragmentVisibilityListener, DrawingView.DrawingViewListener, IndexListener {

	/**
	 * Category whose sub-categories fill the right-hand child panel. It is compared with
	 * rootCategory by reference, so the panel stays hidden until a different object has been
	 * assigned here.
	 */
	public JSONObject currentCategory;
    /**
     * Category used for filtering: its text labels the first tab, its id is sent as category_id,
     * and the publish button branches on its id and children_count.
     */
    public JSONObject category;
	/**
	 * Main list adapter: position 0 holds refreshItem as a scrollable header and the trade lead
	 * rows follow it, with a LoadMoreItem handled by the adapter's endless scrolling.
	 */
	public FlexibleAdapter<FlexibleItem> adapter;
    public OverscrollToRefreshItem refreshItem;
	private RecyclerView recyclerView;
	private RelativeLayout headerLayout;
	private Button keywordButton;

	/**
	 * Adapter of the drop-down under the tabs; populateFilterItems rebuilds its rows for whichever
	 * tab filterType names.
	 */
	public FlexibleAdapter<FlexibleItem> filterAdapter;
	private RecyclerView filterRecyclerView;
    /**
     * Half-screen panel to the right of the drop-down that lists currentCategory's children. A
     * negative right margin equal to its width keeps it off screen until setChildPanelOffset sets
     * the margin to 0.
     */
    private LinearLayout childFilterPanel;
    public FlexibleAdapter<FlexibleItem> childFilterAdapter;
    private RecyclerView childFilterRecyclerView;
    private FrameLayout filterMask;
	private FrameLayout categoryFilterLayout;
	private FrameLayout areaFilterLayout;
	private FrameLayout priceFilterLayout;
	private FrameLayout moreFilterLayout;
	private TextView categoryText;
	private TextView areaText;
	private TextView priceText;
	private TextView moreText;
	private DrawingView categoryArrow;
	private DrawingView areaArrow;
	private DrawingView priceArrow;
	private DrawingView moreArrow;

	/**
	 * Latitude in x and longitude in y. The starting -91 and -181 lie outside the ranges
	 * loadLocation accepts (latitude at least -90, longitude at least -180), so they mark a
	 * position that is not yet known.
	 */
	public PointF location = new PointF(-91, -181);
	/**
	 * -1 while no drop-down is open; otherwise 0 category, 1 area, 2 price or 3 more. These are
	 * the same values as the tags on the tab arrows, which onDraw compares against.
	 */
	public int filterType = -1;
	public JSONObject rootCategory = null;
	/**
	 * Area choices. When an area was found for the user, it is the first entry and its children
	 * from Area.listChildren follow; otherwise the list holds only the level-2 children of 0.
	 */
	public List<Area> areas;
	/**
	 * 0 sends area_id 0 and shows the fixed label; any other value n selects areas.get(n - 1), so
	 * the area drop-down has one row more than this list.
	 */
	public int areaIndex;
    /**
     * 0 sends no price bounds and shows the plain label; values 1 to 8 select
     * priceRanges.get(priceIndex - 1) and the matching bounds in loadTradeleads.
     */
    public int priceIndex = 0;
	public List<NamedId> priceRanges;
	public int distance = 0;
	/**
	 * These three indices start at -1 and are sent as index + 1, so the unset state goes out as 0.
	 */
	public int typeIndex = -1;
	public int transportModeIndex = -1;
	public int deliverModeIndex = -1;
	/**
	 * True while a header or drop-down animation runs. The click handlers and onEditorAction
	 * ignore input until an end or cancel callback clears it.
	 */
	public boolean animating = false;
	/**
	 * Search text: null until it is set from the arguments or the edit box. It is sent
	 * URL-encoded, or as an empty string while null.
	 */
	public String keyword = null;
    /**
     * Read from the "swichable" argument. It shows the switch arrow and takes another 44dp off
     * toggleFilter's height limit.
     */
    private boolean switchable = false;
    private DrawingView switchArrow;

	/**
	 * Setup runs here rather than in onCreateView because every step finds its views through
	 * getView(), which returns the inflated layout only after onCreateView has returned.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		bindArguments();
		setupRecyclerView();
		setupFilterLists();
	}

    /**
     * Resets all four tab labels to gray, rewrites their texts from category, areaIndex and
     * priceIndex, then colors the tab at index with the accent; -1 colors none. Callers set
     * filterType before calling, because the arrow redraw at the end reads it.
     */
    private void updateFilterTabs(int index) {
	    categoryText.setTextColor(0xFF444444);
        areaText.setTextColor(0xFF444444);
        priceText.setTextColor(0xFF444444);
        moreText.setTextColor(0xFF444444);

	    categoryText.setText(category.getString("text"));
	    // Example: areaIndex 2 shows areas.get(1).name, the second entry, because index 0 is the
	    // leading row that is not in the list.
	    if (areaIndex == 0) {
            areaText.setText("全国");
	    } else {
            Area area = areas.get(areaIndex - 1);
            areaText.setText(area.name);
        }
        if (priceIndex == 0) {
            priceText.setText("价格");
        } else {
            NamedId price = priceRanges.get(priceIndex - 1);
            priceText.setText(price.name);
        }

        int accentColor = ContextCompat.getColor(getActivity(), R.color.colorAccentDark_light);
        if (index == 0) {
            categoryText.setTextColor(accentColor);
        } else if (index == 1) {
            areaText.setTextColor(accentColor);
        } else if (index == 2) {
            priceText.setTextColor(accentColor);
        } else if (index == 3) {
            moreText.setTextColor(accentColor);
        }

        // The arrows are drawn by onDraw, which compares each tag with filterType, so invalidating
        // them picks up a changed filterType.
        categoryArrow.invalidate();
        areaArrow.invalidate();
        priceArrow.invalidate();
        moreArrow.invalidate();
    }

    /**
     * Reads the arguments, sets up the header (back, publish and search box), the switch arrow,
     * the mask, the off-screen child panel and the four filter tabs, and sizes the tabs by whether
     * the root category has children.
     */
    private void bindArguments() {
        // The "category" argument may arrive as a plain HashMap, which is wrapped in a JSONObject,
        // or as a JSONObject itself; any other type leaves rootCategory null.
        Serializable rootCategorySerializable = getArguments().getSerializable("category");
        if (rootCategorySerializable != null) {
            if (rootCategorySerializable instanceof HashMap) {
                rootCategory = new JSONObject(((HashMap) rootCategorySerializable));
            } else if (rootCategorySerializable instanceof JSONObject) {
                rootCategory = (JSONObject) rootCategorySerializable;
            }
        }

        // Without a root category there is nothing to filter, so the activity is finished and the
        // view setup below is skipped.
        if (rootCategory == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

		// All three start on the same object; while they are identical, setChildPanelOffset and
		// updateChildFilterBounds keep the child panel hidden and its scroll limits unchanged.
		currentCategory = category = rootCategory;
        keyword = getArguments().getString("keyword");
        // The key is spelled as it is stored in the arguments; getBoolean gives false when it is
        // absent.
        switchable = getArguments().getBoolean("swichable");

        FrameLayout switchLayout = (FrameLayout) getView().findViewById(R.id.fl_switch);
        switchLayout.setVisibility(switchable ? View.VISIBLE : View.GONE);
        switchArrow = (DrawingView) switchLayout.findViewById(R.id.dv_switch);
        switchArrow.setDrawingViewListener(this);
        // Tag 666 makes onDraw draw this arrow as a sideways accent triangle instead of treating
        // it as one of the filter tabs 0 to 3.
        switchArrow.setTag(Integer.valueOf(666));

        filterMask = (FrameLayout) getView().findViewById(R.id.fl_filter);
        // Taps on the dimmed area outside the drop-down go through onClick to toggleFilter(-1),
        // which closes it.
        filterMask.setOnClickListener(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        childFilterPanel = (LinearLayout) getView().findViewById(R.id.ll_child_filter);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) childFilterPanel.getLayoutParams();
        // Example: on a screen 1080 px wide the panel gets width 540 and right margin -540, so it
        // lies entirely past the right edge.
        layoutParams.rightMargin = -metrics.widthPixels / 2;
        layoutParams.width = metrics.widthPixels / 2;
        childFilterPanel.setLayoutParams(layoutParams);

        headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The height of the header should have taken status bar into consideration
            ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
            lp.height += DisplayUtils.getStatusBarHeight(getActivity()); // + status bar height
            headerLayout.setLayoutParams(lp);
        }

        Button backButton = (Button) headerLayout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        Button publishButton = (Button) headerLayout.findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(this);

        RelativeLayout searchFrame = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
        int searchBackgroundColor = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
        // Search box background: a 6dp rounded rectangle in a translucent white.
        searchFrame.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 6), searchBackgroundColor));

        ImageView searchImage = (ImageView) headerLayout.findViewById(R.id.iv_search);
        Drawable searchDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
        // SRC_IN replaces the icon's colors with the filter color while keeping its shape.
        searchDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
        searchImage.setImageDrawable(searchDrawable);

        Drawable publishDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nav_publish);
        publishDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        ((ImageView) headerLayout.findViewById(R.id.iv_publish)).setImageDrawable(publishDrawable);

        // children_count decides whether the category tab takes a quarter of the width or is
        // collapsed to zero width below.
        int childrenCount = rootCategory.getIntValue("children_count");

        // find the filter tab views
        categoryFilterLayout = (FrameLayout) getView().findViewById(R.id.fl_filter_category);
        categoryFilterLayout.setOnClickListener(this);
        categoryText = (TextView) categoryFilterLayout.findViewById(R.id.tv_category);
        categoryArrow = (DrawingView) categoryFilterLayout.findViewById(R.id.dv_category);
        categoryArrow.setDrawingViewListener(this);
        // Tags 0 to 3 equal the filterType values, which onDraw uses to choose the highlighted
        // arrow.
        categoryArrow.setTag(Integer.valueOf(0));

        areaFilterLayout = (FrameLayout) getView().findViewById(R.id.fl_filter_area);
        areaFilterLayout.setOnClickListener(this);
        areaText = (TextView) areaFilterLayout.findViewById(R.id.tv_area);
        areaArrow = (DrawingView) areaFilterLayout.findViewById(R.id.dv_area);
        areaArrow.setDrawingViewListener(this);
        areaArrow.setTag(Integer.valueOf(1));

        priceFilterLayout = (FrameLayout) getView().findViewById(R.id.fl_filter_price);
        priceFilterLayout.setOnClickListener(this);
        priceText = (TextView) priceFilterLayout.findViewById(R.id.tv_price);
        priceArrow = (DrawingView) priceFilterLayout.findViewById(R.id.dv_price);
        priceArrow.setDrawingViewListener(this);
        priceArrow.setTag(Integer.valueOf(2));

        moreFilterLayout = (FrameLayout) getView().findViewById(R.id.fl_filter_more);
        moreFilterLayout.setOnClickListener(this);
        moreText = (TextView) moreFilterLayout.findViewById(R.id.tv_more);
        moreArrow = (DrawingView) moreFilterLayout.findViewById(R.id.dv_more);
        moreArrow.setDrawingViewListener(this);
        moreArrow.setTag(Integer.valueOf(3));

        // adjust my layout width
        if (childrenCount > 0) {
            // category + area + price + more
            categoryFilterLayout.getLayoutParams().width = metrics.widthPixels / 4;
            // Example: a 1080 px wide screen gives each of the four tabs 270 px; without
            // sub-categories the category tab gets 0 and the other three 360 px each.
            areaFilterLayout.getLayoutParams().width = categoryFilterLayout.getLayoutParams().width;
            priceFilterLayout.getLayoutParams().width = categoryFilterLayout.getLayoutParams().width;
            moreFilterLayout.getLayoutParams().width = categoryFilterLayout.getLayoutParams().width;
        } else {
            // area + price + more
            categoryFilterLayout.getLayoutParams().width = 0;
            areaFilterLayout.getLayoutParams().width = metrics.widthPixels / 3;
            priceFilterLayout.getLayoutParams().width = areaFilterLayout.getLayoutParams().width;
            moreFilterLayout.getLayoutParams().width = areaFilterLayout.getLayoutParams().width;
        }

        TextView searchInitText = (TextView) getView().findViewById(R.id.tv_search);
        // A keyword passed in the arguments is shown in place of the prompt; otherwise the prompt
        // is built from the root category's text.
        if (keyword != null && keyword.trim().length() > 0) {
            searchInitText.setText(keyword);
        } else {
            searchInitText.setText(String.format("搜索\"%s\"类目", rootCategory.getString("text")));
        }

        EditText searchEditText = (EditText) headerLayout.findViewById(R.id.edt_search);
        // Single-line input makes the keyboard's action key call onEditorAction instead of
        // inserting a newline.
        searchEditText.setSingleLine();
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);

        keywordButton = (Button) searchFrame.findViewById(R.id.btn_keyword);
        // keywordButton lies over the search box, and its visibility records the header mode:
        // visible while browsing, GONE while the edit box is in use.
        keywordButton.setOnClickListener(this);
	}

	/**
	 * Builds the main list: the adapter with the refresh header, a divider decoration, a bounce
	 * layout manager with a row-height offset provider, a one-shot first-layout pass, and endless
	 * loading in pages of 20.
	 */
	private void setupRecyclerView() {
		// Get RecyclerView object from xml
		recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
		// The adapter starts with no items; refreshItem is added as a header further down.
		adapter = new FlexibleAdapter<>(null);
		adapter.setAnimationOnScrolling(true);
		recyclerView.setAdapter(adapter);
		// Set this only if you do not modify the RecyclerView for better performances
		recyclerView.setHasFixedSize(true);

        // The divider applies only to rows of the tradelead_item layout and not to the list edges.
        DividerBuilder outerGapSeparatorBuilder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.tradelead_item, 0, 1, 0, 0)
                .withEdge(false);
        recyclerView.addItemDecoration(outerGapSeparatorBuilder);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // change default animation

        // 60dp is both the height of refreshItem and the second bound passed to the layout
        // manager, so the refresh header and the bounce limit stay in step.
        int ddoTop = DisplayUtils.dpToPx(getActivity(), 60);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceCallback(this,
                0,
                ddoTop,
                0,
                0);

        // The bounce manager needs the scroll distance from the top. Because the row heights are
        // fixed, it is rebuilt from the first visible row's position and top; Integer.MIN_VALUE is
        // returned when it cannot be worked out, and always for horizontal scrolling.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                if (layoutManager.getItemCount() <= 0) {
                    return Integer.MIN_VALUE;
                }
                int pos = layoutManager.findFirstVisibleItemPosition();
                View lastView = null;
                if (pos != RecyclerView.NO_POSITION) {
                    lastView = layoutManager.findViewByPosition(pos);
                }
                if (lastView == null) {
                    return Integer.MIN_VALUE;
                }

                int currTop = layoutManager.getDecoratedTop(lastView);
                int offset;
                // Each trade lead row is counted as 90dp plus 1 pixel, so this has to change if
                // the row layout or the divider does.
                int viewHeight = DisplayUtils.dpToPx(getActivity(), 90) + 1;
                if (pos == 0) {
                    offset = (int) (0 - currTop + 0.5f);
                } else {
                    // Example: at a density where 60dp is 120 px and 90dp is 180 px, first visible
                    // position 3 with top -50 gives 120 + 2 * 181 + 50 = 532.
                    offset = (int) (DisplayUtils.dpToPx(getActivity(), 60) + (pos - 1) * viewHeight - currTop + 0.5f);
                }
                return offset;
            }
        });

        // Runs once, on the first layout: it removes itself so later layouts do not scroll again,
        // then sets the bounds and scrolls by the header height so the list opens scrolled past
        // the refresh header.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateMainBounds();
                int offset = DisplayUtils.dpToPx(getActivity(), 60);
                recyclerView.scrollBy(0, offset);
            }
        });

        // The header is built with the same 60dp, which is the distance the first-layout scroll
        // moves past.
        refreshItem = new OverscrollToRefreshItem(ddoTop);
	    adapter.addScrollableHeader(refreshItem);

        // Endless scrolling asks for 20 rows a page and calls onLoadMore, which appends the next
        // page through loadTradeleads(false).
        adapter.setEndlessScrollEnabled(true)
                .setEndlessPageSize(20)
                .setEndlessScrollListener(this, new LoadMoreItem())
                .setStickyHeaders(false);
	}

	/**
	 * Estimates the content height from the fixed row sizes and sets the layout manager's bounds
	 * so scrolling stops at the end of the content.
	 */
	private void updateMainBounds() {
        if (getActivity() == null) {
            return; // fragment is detached from activity, nothing to update
        }

        int ddoTop = DisplayUtils.dpToPx(getActivity(), 60);
        // Example: 22 adapter items at a density where 60dp is 120 px, 40dp is 80 px and 90dp is
        // 180 px give 120 + 80 + 20 * 181 = 3820; with the list 1600 px tall, the last bound is
        // 2220.
        int limit = ddoTop + DisplayUtils.dpToPx(getActivity(), 40);
        if (adapter.getCurrentItems().size() > 2) {
            limit += (DisplayUtils.dpToPx(getActivity(), 90) + 1) * (adapter.getCurrentItems().size() - 2);
        }

        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();

        // When the manager reports state 3 for group 2, the second bound is 0 instead of ddoTop,
        // so the list can rest with the refresh header in view. Math.max keeps the last bound from
        // falling below the second when the content is shorter than the list.
        int bounceState = layoutManager.getBounceState(2);
        if (bounceState == 3) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, limit - recyclerView.getHeight()));
        } else {
            layoutManager.setBounds(0, ddoTop, 0, Math.max(ddoTop, limit - recyclerView.getHeight()));
        }
    }

	/**
	 * Fills the filter data (child categories, areas, price ranges, location) and sets up the
	 * drop-down and child-panel lists with their offset providers and one-shot bound updates.
	 */
	private void setupFilterLists() {
	    // -1 paints every tab gray with the current labels.
	    updateFilterTabs(-1);

        // Child categories are fetched only when children_count promises some but the array is
        // missing or empty.
        if (rootCategory.getIntValue("children_count") > 0) {
            JSONArray subCategories = rootCategory.getJSONArray("children");
            if (subCategories == null || subCategories.size() <= 0) {
                loadChildCategories();
            }
        }

        loadAreas();
        loadPriceRanges();
        loadLocation();

		filterRecyclerView = (RecyclerView) getView().findViewById(R.id.filter_recycler_view);
		filterAdapter = new FlexibleAdapter<>(null);
		filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setHasFixedSize(true);

		((SimpleItemAnimator) filterRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // change default animation

        final BounceLinearLayoutManager filterLayoutManager = new BounceLinearLayoutManager(filterRecyclerView);
        filterLayoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                if (filterLayoutManager.getItemCount() <= 0) {
                    return Integer.MIN_VALUE;
                }
                int pos = filterLayoutManager.findFirstVisibleItemPosition();
                View lastView = null;
                if (pos != RecyclerView.NO_POSITION) {
                    lastView = filterLayoutManager.findViewByPosition(pos);
                }
                if (lastView == null) {
                    return Integer.MIN_VALUE;
                }

                int offset = 0;
                int currTop = filterLayoutManager.getDecoratedTop(lastView);
                // In the "more" drop-down the first row is taken as 96dp tall and each later row
                // as 44dp. Example: at twice density, position 2 with top -20 gives 192 + 88 + 20
                // = 300.
                if (filterType == 3) { // more view
                    if (pos == 0) {
                        offset = 0 - currTop;
                    } else {
                        int itemHeight = DisplayUtils.dpToPx(getActivity(), 44);
                        offset = DisplayUtils.dpToPx(getActivity(), 96) + (pos - 1) * itemHeight - currTop;
                    }
                } else {
                    // The other tabs use uniform 44dp rows. Example: at twice density, position 5
                    // with top -10 gives 88 * 5 + 10 = 450.
                    offset = DisplayUtils.dpToPx(getActivity(), 44) * pos - currTop;
                }

                return offset;
            }
        });

        // Runs once, so the bounds are set after the first layout and later only by
        // populateFilterItems.
        filterRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                filterRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateFilterBounds();
            }
        });

		childFilterRecyclerView = (RecyclerView) getView().findViewById(R.id.filter_child_recycler_view);
        childFilterAdapter = new FlexibleAdapter<>(null);
        childFilterRecyclerView.setAdapter(childFilterAdapter);
        childFilterRecyclerView.setHasFixedSize(true);

        ((SimpleItemAnimator) childFilterRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // change default animation

        final BounceLinearLayoutManager childLayoutManager = new BounceLinearLayoutManager(childFilterRecyclerView);
        childLayoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                if (childLayoutManager.getItemCount() <= 0) {
                    return Integer.MIN_VALUE;
                }
                int pos = childLayoutManager.findFirstVisibleItemPosition();
                View lastView = null;
                if (pos != RecyclerView.NO_POSITION) {
                    lastView = childLayoutManager.findViewByPosition(pos);
                }
                if (lastView == null) {
                    return Integer.MIN_VALUE;
                }

                int currTop = childLayoutManager.getDecoratedTop(lastView);
                // Child rows are also 44dp each, and there is no differently sized first row here.
                int offset = DisplayUtils.dpToPx(getActivity(), 44) * pos - currTop;
                return offset;
            }
        });

        childFilterRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                childFilterRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateChildFilterBounds();
            }
        });
	}

	/**
	 * Sets the drop-down's scroll limit to the row count times the row height minus the drop-down
	 * height, never below 0, using the row counts that populateFilterItems builds.
	 */
	private void updateFilterBounds() {
        if (getActivity() == null) {
            return; // fragment is detached from activity, nothing to update
        }

        BounceLinearLayoutManager filterLayoutManager = (BounceLinearLayoutManager) filterRecyclerView.getLayoutManager();
        // This is the height toggleFilter last set, which is at most its screen-based limit.
        int maxHeight = filterRecyclerView.getLayoutParams().height;

        if (filterType == 0) {
            JSONArray subCategories = rootCategory.getJSONArray("children");

            int itemHeight = DisplayUtils.dpToPx(getActivity(), 44);
            int itemCount = (subCategories != null ? (subCategories.size() + 1) : 1);
            // Example: 12 sub-categories give 13 rows; at twice density that is 13 * 88 = 1144 px,
            // and with an 800 px drop-down the limit is 344.
            filterLayoutManager.setBounds(0, 0, 0, Math.max(0, (itemCount * itemHeight) - maxHeight));
        } else if (filterType == 1) {
            int itemHeight = DisplayUtils.dpToPx(getActivity(), 44);
            int areaCount = (areas != null ? (areas.size() + 1) : 1);
            filterLayoutManager.setBounds(0, 0, 0, Math.max(0, (areaCount * itemHeight) - maxHeight));
        } else if (filterType == 2) {
            filterLayoutManager.setBounds(0, 0, 0, Math.max(0, (DisplayUtils.dpToPx(getActivity(), 44) * (priceRanges.size() + 1)) - maxHeight));
        } else if (filterType == 3) {
            int baseHeight = DisplayUtils.dpToPx(getActivity(), 288);
            filterLayoutManager.setBounds(0, 0, 0, Math.max(0, baseHeight - maxHeight));
        }
	}

    /**
     * Only matters while the category tab is open and a sub-category has been chosen; unlike the
     * drop-down, the child list has no extra leading row.
     */
    private void updateChildFilterBounds() {
        if (getActivity() == null) {
            return; // fragment is detached from activity, nothing to update
        }

        BounceLinearLayoutManager childLayoutManager = (BounceLinearLayoutManager) childFilterRecyclerView.getLayoutManager();

        if (filterType == 0 && currentCategory != rootCategory) {
            // The drop-down's height is used because toggleFilter gives the child panel the same
            // height for the category tab.
            int maxHeight = filterRecyclerView.getLayoutParams().height;
            JSONArray subCategories = currentCategory.getJSONArray("children");
            int itemHeight = DisplayUtils.dpToPx(getActivity(), 44);
            int itemCount = (subCategories == null ? 0 : subCategories.size());
            childLayoutManager.setBounds(0, 0, 0, Math.max(0, (itemCount * itemHeight) - maxHeight));
        }
    }

	/**
	 * Requests the root category's children and stores the parsed array in rootCategory under
	 * "children". Nothing is redrawn here; the next populateFilterItems for the category tab uses
	 * it. Without a network connection no request is made.
	 */
	private void loadChildCategories() {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();

		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			DeviceToken dt = DeviceToken.load();
			String deviceToken = dt == null ? "" : dt.deviceToken;

			HttpTask task = new HttpTask() {
				@Override
				protected void onPostExecute(HttpTask.HttpResponse result) {
					// The getActivity() check drops the response if the fragment was detached
					// while the request ran, and an empty or unparseable array leaves "children"
					// as it was.
					if (getActivity() != null && result.body != null && result.body.length() > 0) {
						JSONArray subCategories = JSON.parseArray(result.body);
						if (subCategories != null && subCategories.size() > 0) {
							rootCategory.put("children", subCategories);
						}
					}
				}
			};

			String url = app.getApiBaseUrl() + "api/Category/GetTradeClassList";
			HashMap<String, String> params = new HashMap<>();
			// load_child_flag and device_type are sent as fixed values, and the device token is
			// sent empty when none is stored.
			params.put("parent_id", Integer.toString(rootCategory.getIntValue("id")));
			params.put("load_child_flag", "1");
			params.put("device_type", "1");
			params.put("device_token", deviceToken);

			HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params)
					.setUserAgent(DeviceInfo.describeDevice());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		}
	}

	/**
	 * Builds the area list by trying, in order, the saved login address, the saved coordinates,
	 * the member's address, the member's "curLocation" and the member's stored area. It then
	 * appends that area's children, or falls back to the level-2 children of 0.
	 */
	private void loadAreas() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences shp = app.getSharedPreferences("login", 0);

        areas = new ArrayList<>();
        String address = shp.getString("loginaddress", "");
		if (address != null && address.trim().length() > 0) {
            // splitAddressByLevel is given level 2, and only the last area it returns is kept.
            List<Area> localAreas = LocationHelper.splitAddressByLevel(address, (byte) 2);
            if (localAreas != null && localAreas.size() > 0) {
                areas.add(localAreas.get(localAreas.size() - 1));
            }
        }

        if (areas.size() <= 0) {
            float longitude = shp.getFloat("longitude", -181);
            float latitude = shp.getFloat("latitude", -91);
            // The defaults -181 and -91 fail this check, so reverse geocoding is asked for only
            // when coordinates were saved. Its answer arrives through onAddressResolved, and the
            // checks below do not wait for it.
            if (longitude >= -180 && latitude >= -90) {
                LocationHelper.getInstance().reverseGeocode(app, latitude, longitude, this);
            }
        }

        if (areas.size() <= 0 && app.member.memberId > 0 && app.member.address != null && app.member.address.trim().length() > 0)  {
            List<Area> localAreas = LocationHelper.splitAddressByLevel(app.member.address, (byte) 2);
            if (localAreas != null && localAreas.size() > 0) {
                areas.add(localAreas.get(localAreas.size() - 1));
            }
        }

        if (areas.size() <= 0 && app.member.memberId > 0 && app.member.curLocation != null && app.member.curLocation.length() > 0) {
            // curLocation is read as "longitude,latitude": the first part is checked against -180
            // and passed as the longitude argument, the second as the latitude.
            String parts[] = app.member.curLocation.split(",");
            if (parts != null && parts.length == 2) {
                if (Float.valueOf(parts[0]) >= -180 && Float.valueOf(parts[1]) >= -90) {
                    LocationHelper.getInstance().reverseGeocode(app, Float.valueOf(parts[1]), Float.valueOf(parts[0]), this);
                }
            }
        }

        // Last personal fallback: the member's stored area id and name become a single Area with
        // no further details set.
        if (areas.size() <= 0 && app.member.memberId > 0 && app.member.areaId > 0 && app.member.areaName != null && app.member.areaName.trim().length() > 0)  {
            Area countyArea = new Area();
            countyArea.id = app.member.areaId;
            countyArea.name = app.member.areaName;
            areas.add(countyArea);
        }

        // With no area found, the list holds only the top-level entries. Otherwise the found area
        // stays first and its children follow, so areaIndex 1 picks the found area itself and 2
        // onward pick its children.
        if (areas.size() <= 0) {
            List<Area> provinceAreas = Area.listChildren(0, 2);
            if (provinceAreas != null && provinceAreas.size() > 0) {
                areas.addAll(provinceAreas);
            }
        } else {
            List<Area> cityAreas = Area.listChildren(areas.get(0).id, 3);
            if (cityAreas != null && cityAreas.size() > 0) {
                areas.addAll(cityAreas);
            }
        }
	}

	/**
	 * Eight fixed ranges with ids 1 to 8. The bounds actually sent are hard-coded in
	 * loadTradeleads by priceIndex, so a label changed here must be matched there.
	 */
	private void loadPriceRanges() {
		priceRanges = new ArrayList<>(6);
		NamedId pr1 = new NamedId(1L, "600元以下");
		priceRanges.add(pr1);
		NamedId pr2 = new NamedId(2L, "600-1000元");
		priceRanges.add(pr2);
		NamedId pr3 = new NamedId(3L, "1000-1500元");
		priceRanges.add(pr3);
		NamedId pr4 = new NamedId(4L, "1500-2000元");
		priceRanges.add(pr4);
		NamedId pr5 = new NamedId(5L, "2000-3000元");
		priceRanges.add(pr5);
		NamedId pr6 = new NamedId(6L, "3000-5000元");
		priceRanges.add(pr6);
		NamedId pr7 = new NamedId(7L, "5000-8000元");
        priceRanges.add(pr7);
		NamedId pr8 = new NamedId(8L, "8000元以上");
		priceRanges.add(pr8);
	}

	/**
	 * Seeds location from the saved coordinates when they are in range, then starts a location
	 * lookup that reports back through onAddressResolved.
	 */
	private void loadLocation() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();

		SharedPreferences shp = app.getSharedPreferences("login", 0);
		float longitude = shp.getFloat("longitude", -181);
		float latitude = shp.getFloat("latitude", -91);

        if (longitude >= -180 && latitude >= -90) {
            // PointF.set(x, y) is given latitude first, matching the x = latitude convention of
            // the location field.
            location.set(latitude, longitude);
        }

		// 获取最新地址
        LocationHelper.getInstance().startLocation(app, this);
	}

    /**
     * Rebuilds the drop-down rows for the tab filterType names. The rows are built from this
     * fragment alone; only their count is decided here.
     */
    private void populateFilterItems() {
        final BounceHost layoutManager = (BounceHost) filterRecyclerView.getLayoutManager();
        // Scrolling by minus the manager's current offset returns the drop-down to its top, so a
        // list opened for another tab starts at its first row.
        filterRecyclerView.scrollBy(0, -layoutManager.getOffsetY());

        if (filterType == 0) { // category
            final List<FlexibleItem> newItems = new ArrayList<>();

            JSONArray subCategories = rootCategory.getJSONArray("children");

            // One row more than the children, matching updateFilterBounds and toggleFilter; a
            // missing array still gives one row.
            int itemCount = (subCategories == null ? 1 : (subCategories.size() + 1));
            for (int i = 0; i < itemCount; i++) {
                newItems.add(new TradeleadListFilterItem(this));
            }

            // Posted 300 ms later, after toggleFilter's 200 ms slide has finished; the bounds are
            // recomputed in the same step because they depend on the new row count.
            filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterAdapter.updateDataSet(newItems);
                    updateFilterBounds();
                }
            }, 300);

            // The child panel is refreshed with the category rows so that it matches
            // currentCategory.
            loadChildFilterItems();
        } else if (filterType == 1) { // area
            final List<FlexibleItem> newItems = new ArrayList<>();
            int areaCount = (areas != null ? (areas.size() + 1) : 1);
            for (int i = 0; i < areaCount; i++) {
                newItems.add(new TradeleadListFilterItem(this));
            }

            filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterAdapter.updateDataSet(newItems);
                    updateFilterBounds();
                }
            }, 300);
        } else if (filterType == 2) { // price
            final List<FlexibleItem> newItems = new ArrayList<>();
            for (int i = 0; i < priceRanges.size() + 1; i++) {
                newItems.add(new TradeleadListFilterItem(this));
            }

            filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterAdapter.updateDataSet(newItems);
                    updateFilterBounds();
                }
            }, 300);
        } else if (filterType == 3) { // more
            final List<FlexibleItem> newItems = new ArrayList<>();
            // The "more" drop-down has five rows: one slider, three segmented rows and a footer;
            // updateFilterBounds assumes 288dp for the whole of it.
            newItems.add(new TradeleadListSliderValueItem(this));
            for (int i = 0; i < 3; i++) {
                newItems.add(new TradeleadListSegmentedValueItem(this));
            }
            newItems.add(new TradeleadListOtherFilterFooterItem(this));

            filterRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterAdapter.updateDataSet(newItems);
                    updateFilterBounds();
                }
            }, 300);
        }
    }

	/**
	 * Stores the position, picks the deepest area from the leading run of areas at level 2 or
	 * higher, and rebuilds the area list around it, unless an area is already chosen.
	 */
	@Override
	public void onAddressResolved(double latitude, double longitude, String address, List<Area> locatedAreas) {
		location.set((float) latitude, (float) longitude);
        Area containedArea = null;
        if (locatedAreas == null) locatedAreas = new ArrayList<>();
        // Stops at the first area deeper than level 2. Example: levels [1, 2, 3] leave
        // containedArea at the level-2 area, and the level-3 entry is not used.
        for (Area area : locatedAreas) {
            if (area.levelId <= 2) {
                containedArea = area;
            } else {
                break;
            }
        }

        if (containedArea != null) {
            List<Area> cityAreas = Area.listChildren(containedArea.id, 3);
            // A chosen area keeps the list it was chosen from, so areaIndex stays valid.
            if (areaIndex == 0 && cityAreas != null && cityAreas.size() > 0) {
                areas.clear();
                areas.add(containedArea);
                areas.addAll(cityAreas);
            }
        }

        // Rows are rebuilt for whatever tab is open; with none open only the scroll reset in
        // populateFilterItems takes effect.
        populateFilterItems();
	}

    /**
     * Slides the child panel in (right margin 0) only for the category tab when a sub-category
     * other than the root is current and it has children; every other case keeps it one panel
     * width off screen.
     */
    public void setChildPanelOffset(int type) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childFilterPanel.getLayoutParams();
        if (type == 0 && currentCategory != rootCategory) {
            if (currentCategory.getIntValue("children_count") > 0) {
                params.rightMargin = 0;
            } else {
                params.rightMargin = -params.width;
            }
        } else {
            params.rightMargin = -params.width;
        }
        childFilterPanel.setLayoutParams(params);
        childFilterPanel.requestLayout();
    }

	/**
	 * Called by the main list's bounce layout manager, which was given this fragment in
	 * setBounceCallback. A new index of 3 starts a full reload, and changes in group 2 are passed
	 * to the refresh header so it can show the matching state.
	 */
	@Override
	public void onIndexChanged(int group, int newIndex, int oldIndex) {
        if (newIndex == 3) {
            loadTradeleads(true);
        }

        if (group == 2) {
            refreshItem.updateState(newIndex, oldIndex);
        }
	}

    /**
     * Draws each tab arrow as a triangle 8dp wide and 4dp tall. Example at twice density (16 by 8
     * px): the switch arrow is (0,0),(8,8),(0,16) pointing right; the open tab is
     * (8,0),(16,8),(0,8) pointing up in the accent color; the other tabs are (0,0),(16,0),(8,8)
     * pointing down in gray.
     */
    @Override
    public void onDraw(DrawingView view, Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        int bw = DisplayUtils.dpToPx(view.getContext(), 8);
        int bh = DisplayUtils.dpToPx(view.getContext(), 4);

        // The tags were set as Integer objects in bindArguments, so parsing their text gives back
        // 0 to 3 or 666.
        int type = Integer.parseInt(view.getTag().toString());
        int accentColor = ContextCompat.getColor(view.getContext(), R.color.colorAccentDark_light);

        if (type == 666) {
            paint.setColor(accentColor);

            Path triPath = new Path();
            triPath.moveTo(0, 0);
            triPath.lineTo(bh, bh);
            triPath.lineTo(0, bw);
            triPath.close();
            canvas.drawPath(triPath, paint);
        } else if (type == filterType) {
            paint.setColor(accentColor);

            Path triPath = new Path();
            triPath.moveTo(bh, 0);
            triPath.lineTo(bw, bh);
            triPath.lineTo(0, bh);
            triPath.close();
            canvas.drawPath(triPath, paint);
        } else {
            paint.setColor(0xFFCACACA);

            Path triPath = new Path();
            triPath.moveTo(0, 0);
            triPath.lineTo(bw, 0);
            triPath.lineTo(bh, bh);
            triPath.close();
            canvas.drawPath(triPath, paint);
        }
    }

	/**
	 * Returning false leaves touches on the arrows unconsumed, so they reach the tab layouts'
	 * click listeners.
	 */
	@Override
	public boolean onTouchEvent(DrawingView view, MotionEvent ev) {
		return false;
	}

	/**
	 * Routes taps for the back button, the publish-or-cancel button, the keyword button, the four
	 * tabs and the mask. Every path but back is ignored while an animation runs.
	 */
	@Override
	public void onClick(View v) {
	    final MyApplication MyApplication = (MyApplication) getActivity().getApplicationContext();
        final NavigationFragment stk;

	    // The back button pops this fragment off the navigation stack when one is found.
	    if (v.getId() == R.id.btn_back) {
            stk = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (stk != null) {
                stk.popBack(true);
            }
        } else if (v.getId() == R.id.btn_publish) {
            if (animating) {
                return;
            }

	        Button doneButton = keywordButton;
	        // While keywordButton is visible the header is in browse mode and this button
	        // publishes; while it is GONE the header is in search mode and the same button cancels
	        // the search.
	        if (doneButton.getVisibility() != View.GONE) {
                stk = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                int categoryId = category.getIntValue("id");
                int subCount = category.getIntValue("children_count");
                // Category ids of 5 or more, other than 404 and 405, go straight to publishing. A
                // category with children opens the category list, a leaf opens the editor with a
                // draft, and every other id opens PublishCategoryFragment.
                if (categoryId >= 5 && categoryId != 404 && categoryId != 405) {
                    if (subCount > 0) {
                        String tag = PublishCategoryListFragment.class.getName();
                        PublishCategoryListFragment nextFragment = new PublishCategoryListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("category", category);
                        nextFragment.setArguments(bundle);
                        stk.pushFragment(nextFragment, tag);
                    } else {
                        // The draft is prefilled with the category plus fixed type, mode and unit
                        // values, and a price and weight of 0.
                        JSONObject tradelead = new JSONObject();
                        tradelead.put("class_id", category.getIntValue("id"));
                        tradelead.put("class_name", category.getString("text"));
                        tradelead.put("type", 1);
                        tradelead.put("deliver_mode", 1);
                        tradelead.put("transport_mode", 1);
                        tradelead.put("price", 0);
                        tradelead.put("weight", 0);
                        tradelead.put("price_unit", 15);
                        tradelead.put("price_unit_name", "元/吨");
                        tradelead.put("weight_unit", 15);
                        tradelead.put("weight_unit_name", "吨");

                        SharedPreferences shp = MyApplication.getSharedPreferences("login", 0);
                        // With no saved position the draft carries the defaults -181 and -91 as
                        // they are.
                        float longitude = shp.getFloat("longitude", -181);

                        tradelead.put("latitude", shp.getFloat("latitude", -91));
                        tradelead.put("longitude", longitude);

                        Intent intent = new Intent(getActivity(), TradeleadEditActivity.class);
                        intent.putExtra("tradelead", tradelead);
                        getActivity().startActivity(intent);
                        // The editor slides in from the bottom while this screen stays in place.
                        getActivity().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                    }
                } else {
                    String tag = PublishCategoryFragment.class.getName();
                    PublishCategoryFragment nextFragment = new PublishCategoryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("category", category);
                    nextFragment.setArguments(bundle);
                    stk.pushFragment(nextFragment, tag);
                }
            } else {
                // Cancel path: the search box slides back from a 15dp to a 50dp left margin, then
                // the browse header is restored.
                animating = true;
                EditText editText = (EditText) headerLayout.findViewById(R.id.edt_search);
                editText.post(new ShowKeyboardRunnable(editText));

                final RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
                final ImageView searchBackImage = (ImageView) headerLayout.findViewById(R.id.iv_publish); // search back image
                final ImageView searchTagImage = (ImageView) headerLayout.findViewById(R.id.iv_search); // search glyphicon
                final TextView searchInitText = (TextView) headerLayout.findViewById(R.id.tv_search); // search placeholder text
                final Button searchBackButton = (Button) headerLayout.findViewById(R.id.btn_back); // default back button
                final ImageView searchBackTagImage = (ImageView) headerLayout.findViewById(R.id.iv_back); // default back image
                final Button searchDoneButton = (Button) headerLayout.findViewById(R.id.btn_publish); // search done button
                final EditText searchEditText = (EditText) headerLayout.findViewById(R.id.edt_search); // search edit text

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float factor = Float.valueOf(animation.getAnimatedValue().toString());

                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();

                        int startLeftMargin = DisplayUtils.dpToPx(getActivity(), 15);
                        int endLeftMargin = DisplayUtils.dpToPx(getActivity(), 50);

                        // Linear blend of the two margins. Example at twice density, halfway
                        // (factor 0.5): 30 * 0.5 + 100 * 0.5 = 65 px.
                        lp.leftMargin = (int) (startLeftMargin * (1 - factor) + endLeftMargin * factor + 0.5f);
                        searchLayout.setLayoutParams(lp);
                        searchLayout.requestLayout();
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end the keyword button returns, which also switches this button
                        // back to its publish role. The header icons and labels return, the
                        // keyboard is hidden, and the edit box is made invisible with its text
                        // kept.
                        animating = false;

                        // show keyword button
                        keywordButton.setVisibility(View.VISIBLE);

                        // show search ui
                        searchBackImage.setVisibility(View.VISIBLE);
                        headerLayout.findViewById(R.id.tv_publish).setVisibility(View.VISIBLE);
                        searchInitText.setVisibility(View.VISIBLE);
                        searchBackButton.setVisibility(View.VISIBLE);
                        searchBackTagImage.setVisibility(View.VISIBLE);
                        searchTagImage.setVisibility(View.VISIBLE);

                        // hide keyboard
                        MyApplication.hideKeyboard(getActivity());

                        // clear done button
                        searchDoneButton.setText("");
                        searchEditText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                valueAnimator.start();
            }
        } else if (v == keywordButton) {
            if (animating) {
                return;
            }

            animating = true;

            final Button searchBackButton = (Button) headerLayout.findViewById(R.id.btn_back); // default back button
            final ImageView searchBackTagImage = (ImageView) headerLayout.findViewById(R.id.iv_back); // default back image
            searchBackButton.setVisibility(View.GONE);
            searchBackTagImage.setVisibility(View.GONE);

            final ImageView searchBackImage = (ImageView) headerLayout.findViewById(R.id.iv_publish); // search back image
            final TextView searchInitText = (TextView) headerLayout.findViewById(R.id.tv_search); // search placeholder text
            searchBackImage.setVisibility(View.GONE);
            headerLayout.findViewById(R.id.tv_publish).setVisibility(View.GONE);
            searchInitText.setVisibility(View.GONE);

            final EditText searchEditText = (EditText) headerLayout.findViewById(R.id.edt_search); // search edit text
            searchEditText.setVisibility(View.VISIBLE);
            searchEditText.post(new ShowKeyboardRunnable(searchEditText));

            final RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
            final Button searchDoneButton = (Button) headerLayout.findViewById(R.id.btn_publish); // search done button

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float factor = Float.valueOf(animation.getAnimatedValue().toString());

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();

                    int startLeftMargin = DisplayUtils.dpToPx(getActivity(), 50);
                    int endLeftMargin = DisplayUtils.dpToPx(getActivity(), 15);

                    // Moves the left margin from 50dp down to 15dp, the reverse of the cancel
                    // animation.
                    lp.leftMargin = (int) (startLeftMargin * (1 - factor) + endLeftMargin * factor + 0.5f);
                    searchLayout.setLayoutParams(lp);
                    searchLayout.requestLayout();
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding keywordButton switches the publish button to its cancel role; the box
                    // is filled with keyword and the cursor is placed at its end.
                    animating = false;

                    // hide keyword button
                    keywordButton.setVisibility(View.GONE);

                    // show keyword ui
                    searchDoneButton.setText("取消");
                    searchEditText.setText(keyword);
                    if (keyword.length() > 0) {
                        searchEditText.setSelection(keyword.length());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            valueAnimator.start();
        } else if (v == categoryFilterLayout) {
            if (!animating) {
                toggleFilter(0);
            }
        } else if (v == areaFilterLayout) {
            if (!animating) {
                toggleFilter(1);
            }
        } else if (v == priceFilterLayout) {
            if (!animating) {
                toggleFilter(2);
            }
        } else if (v == moreFilterLayout) {
            if (!animating) {
                toggleFilter(3);
            }
        } else if (v == filterMask) {
            if (!animating) {
                toggleFilter(-1);
            }
        }
	}

    /**
     * Opens, closes or switches the drop-down. The list height comes from the row count at 44dp a
     * row, capped so the list fits the screen below the header. The list slides down over the
     * mask, or back up behind the tabs, in 200 ms, and then the rows are rebuilt for the new tab.
     */
    public void toggleFilter(int type) {
        int baseHeight = 0;
        if (type == 0) { // category
            JSONArray subCategories = rootCategory.getJSONArray("children");
            // These counts are in dp; subHeight converts them. Example: 12 sub-categories give 13
            // * 44 = 572dp.
            baseHeight = (subCategories == null ? 1 : (subCategories.size() + 1)) * 44;
        } else if (type == 1) { // area
            baseHeight = (areas == null ? 1 : (areas.size() + 1)) * 44;
        } else if (type == 2) { // price
            baseHeight = (priceRanges.size() + 1) * 44;
        } else if (type == 3) { // more
            baseHeight = 288;
        }

        int subHeight = DisplayUtils.dpToPx(getActivity(), baseHeight);

        int statusHeight = DisplayUtils.getNavigationBarHeight(getActivity()) + DisplayUtils.getStatusBarHeight(getActivity());
        int toolbarHeight = DisplayUtils.dpToPx(getActivity(), 88);
        int dashboardHeight = (switchable ? DisplayUtils.dpToPx(getActivity(), 44) : 0);
        int marginBottom = DisplayUtils.dpToPx(getActivity(), 20);

        // Example in pixels: a 1920 screen minus 200 for status and navigation bars, 176 for the
        // toolbar, 88 when switchable and 40 of margin leaves 1416 as the tallest drop-down.
        int maxHeight = DisplayUtils.getScreenHeight(getActivity().getWindow()) - statusHeight - toolbarHeight - dashboardHeight - marginBottom;

        int newHeight = subHeight;
        // Closing keeps the current height so the upward slide covers exactly the panel that is
        // showing.
        if (type == -1) {
            newHeight = filterRecyclerView.getLayoutParams().height;
        } else if (subHeight > maxHeight) {
            newHeight = maxHeight;
        }
        filterRecyclerView.getLayoutParams().height = newHeight;
        filterRecyclerView.requestLayout();

        if (type == 0) {
            // The child panel matches the category drop-down's height, which
            // updateChildFilterBounds relies on.
            childFilterPanel.getLayoutParams().height = newHeight;
            childFilterPanel.requestLayout();
        }

        setChildPanelOffset(type);

        // Four cases: the same tab with the mask hidden opens it; the same tab with the mask shown
        // closes it; another tab with the mask hidden opens that tab; another tab with the mask
        // shown slides from the current position to the new one.
        if (type == filterType) {
            if (filterMask.getVisibility() != View.VISIBLE) {
                filterType = type;
                updateFilterTabs(filterType);

                filterMask.setVisibility(View.VISIBLE);
                animating = true;

                filterMask.setBackgroundColor(0x00000000);
                // The list starts one full height above its resting place, and the mask stays
                // transparent until the slide ends and the dim color is applied.
                filterRecyclerView.setTranslationY(-newHeight);

                ObjectAnimator translation1 = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", -newHeight, 0);
                translation1.setDuration(200);
                translation1.setInterpolator(new DecelerateInterpolator());
                translation1.start();

                translation1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                // Tapping the open tab again closes it; the mask is hidden only after the upward
                // slide has ended.
                filterType = -1;
                updateFilterTabs(filterType);

                animating = true;

                ObjectAnimator translate1 = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", 0, -newHeight);
                translate1.setDuration(200);
                translate1.setInterpolator(new DecelerateInterpolator());
                translate1.start();

                translate1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMask.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMask.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else {
            if (filterMask.getVisibility() != View.VISIBLE) {
                filterType = type;
                updateFilterTabs(filterType);

                filterMask.setVisibility(View.VISIBLE);
                animating = true;

                filterMask.setBackgroundColor(0x00000000);
                filterRecyclerView.setTranslationY(-newHeight);

                ObjectAnimator translation1 = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", -newHeight, 0);
                translation1.setDuration(200);
                translation1.setInterpolator(new DecelerateInterpolator());
                translation1.start();

                translation1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                        filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                // Switching while open continues from the current translation, so a slide that was
                // cut short does not jump. It targets 0 for another tab, or -newHeight when
                // closing through the mask, and keeps the mask shown until the end in that case.
                filterType = type;
                updateFilterTabs(filterType);

                animating = true;

                float sourceTranslation = filterRecyclerView.getTranslationY();
                float targetTranslation = (filterType == -1 ? -newHeight : 0);

                if (filterType != -1) {
                    filterMask.setBackgroundColor(0x00000000);
                }

                ObjectAnimator translation1 = ObjectAnimator.ofFloat(filterRecyclerView, "translationY", sourceTranslation, targetTranslation);
                translation1.setDuration(200);
                translation1.setInterpolator(new DecelerateInterpolator());
                translation1.start();

                translation1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;

                        if (filterType == -1) {
                            filterMask.setVisibility(View.GONE);
                        } else {
                            filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;

                        if (filterType == -1) {
                            filterMask.setVisibility(View.GONE);
                        } else {
                            filterMask.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_400));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        // Rows are rebuilt after every toggle, including a close, using the filterType set above.
        populateFilterItems();
    }

	/**
	 * Handles the keyboard action key in the search box: it takes the text as the keyword, leaves
	 * search mode, closes any open drop-down and reloads the list.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (!animating) {
			// The untrimmed text replaces the trimmed value that afterTextChanged stored.
			keyword = v.getText().toString();

			// In search mode keywordButton is GONE, so this call takes the cancel path of onClick
			// and restores the browse header.
			onClick((Button) headerLayout.findViewById(R.id.btn_publish));

			if (filterType != -1) {
				toggleFilter(-1);
			}

			loadTradeleads(true);
		}

		// Always returns true, so the action is consumed even when it is ignored during an
		// animation.
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shows the search icon and the prompt only while the box is empty, and mirrors the trimmed
	 * text into keyword and the placeholder. Example: "  " trims to empty and brings back the
	 * category prompt.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		EditText editText = (EditText) headerLayout.findViewById(R.id.edt_search);
		final ImageView searchIcon = (ImageView) headerLayout.findViewById(R.id.iv_search);
		final TextView searchInitText = (TextView) headerLayout.findViewById(R.id.tv_search); // search placeholder text

        if (editText.getText() != null && editText.getText().length() > 0) {
			searchIcon.setVisibility(View.GONE);
            searchInitText.setVisibility(View.GONE);
		} else {
			searchIcon.setVisibility(View.VISIBLE);
            searchInitText.setVisibility(View.VISIBLE);
        }

        keyword = s.toString().trim();
        if (keyword != null && keyword.trim().length() > 0) {
            searchInitText.setText(keyword);
        } else {
            searchInitText.setText(String.format("搜索\"%s\"类目", rootCategory.getString("text")));
        }
    }

	/**
	 * Only inflates the layout; all wiring waits for onActivityCreated, when getView() returns
	 * this view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tradelead_list_fragment, container, false);

		return v;
	}

	/**
	 * While this screen is showing, the navigation stack's edge threshold is a narrow 20dp.
	 */
	@Override
	public void onPreShow() {
		NavigationFragment stkPanel = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
		if (stkPanel != null) {
			int threshold = DisplayUtils.dpToPx(getActivity(), 20);
			stkPanel.setEdgeThreshold(threshold);
		}
	}

	/**
	 * On hide the threshold goes back to a third of the screen width; the check skips this if the
	 * fragment is already detached.
	 */
	@Override
	public void onPreHide() {
        if (getActivity() != null) {
		NavigationFragment stkPanel = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
		if (stkPanel != null) {
			float threshold = getResources().getDisplayMetrics().widthPixels / 3.0F;
			stkPanel.setEdgeThreshold(threshold);
		}
        }
	}

	@Override
	public void onShown() {
	}

	@Override
	public void onHidden() {
	}

	/**
	 * Fetches trade leads with the current filters. When flag is true the list is replaced: a
	 * loading dialog is shown and no ids are excluded. When flag is false the next page is
	 * appended after the rows already loaded. Nothing is sent when the network is unavailable; the
	 * refresh header is then released, or the load-more is completed with no rows.
	 */
	public void loadTradeleads(boolean flag) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();

		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			if (flag) {
				LoadingDialogFragment.showLoading(getActivity());
			}

			String excluded = "";
			// A refresh excludes nothing (sends "0"). A next-page load collects the ids of the
			// TradeleadItem rows already shown; headers and the load-more item are skipped.
			// Example: ids 12, 15 and 30 build "12,15,30,", and the trailing comma is cut off.
			if (flag) {
				excluded = "0";
			} else {
                String ids = "";
                for (int index = 0; index < adapter.getItemCount(); index++) {
                    FlexibleItem item = adapter.getItem(index);
                    if (!(item instanceof TradeleadItem)) {
                        continue;
                    }

                    ids += String.format("%d,", ((TradeleadItem) item).json.getIntValue("id"));
                }

                excluded = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
			}

			DeviceToken dt = DeviceToken.load();
			String deviceToken = dt == null ? "" : dt.deviceToken;

			int cid = this.category.getIntValue("id");
			int aid = 0;
            // Index 0 in the area drop-down is the leading row, so entry n - 1 is the chosen area;
            // 0 is sent otherwise.
            if (areaIndex > 0) {
                aid = areas.get(areaIndex - 1).id;
            }
            int lp = 0;
            int hp = 0;
            // Each index maps to the label of the same number in loadPriceRanges, with 0 meaning
            // no bound on that side. Example: priceIndex 3 sends 1000 and 1500, and priceIndex 8
            // sends 8000 with no upper bound.
            if (priceIndex == 1) {
                hp = 600;
            } else if (priceIndex == 2) {
                lp = 600;
                hp = 1000;
            } else if (priceIndex == 3) {
                lp = 1000;
                hp = 1500;
            } else if (priceIndex == 4) {
                lp = 1500;
                hp = 2000;
            } else if (priceIndex == 5) {
                lp = 2000;
                hp = 3000;
            } else if (priceIndex == 6) {
                lp = 3000;
                hp = 5000;
            } else if (priceIndex == 7) {
                lp = 5000;
                hp = 8000;
            } else if (priceIndex == 8) {
                lp = 8000;
            }

			HttpTask task = new HttpTask() {
				@Override
				protected void onPostExecute(HttpTask.HttpResponse result) {
					if (getActivity() != null) {
						// The flag is read back from result.headers under the key put into the
						// bundle given to the request, so one callback can handle both refresh and
						// load-more responses.
						boolean refresh = result.headers.getBoolean("flag");
						if (refresh) {
							LoadingDialogFragment.dismissLoading(getActivity());
						}

						// With an empty body the list is left as it is, but the refresh header is
						// released or the load-more is completed.
						if (result.body != null && result.body.length() > 0) {
							JSONArray cds = JSON.parseArray(result.body);
							final List<FlexibleItem> newItems = new ArrayList<>();
							if (cds != null && cds.size() > 0) {
								for (int i = 0; i < cds.size(); i++) {
									JSONObject cd = cds.getJSONObject(i);
									TradeleadItem item = new TradeleadItem(cd);
									newItems.add(item);
								}
							}

							// A refresh releases the group-2 bounce, sets the header to state 4
							// and, 300 ms later, replaces the rows and recomputes the bounds; an
							// empty array clears the list.
							if (refresh) {
							    BounceLinearLayoutManager bounceLayoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
                                bounceLayoutManager.releaseBounce(2);

                                refreshItem.updateState(4, 0);
								recyclerView.postDelayed(new Runnable() {
									@Override
									public void run() {
										adapter.updateDataSet(newItems);
										updateMainBounds();
									}
								}, 300);
							} else {
								// A next-page load hands the new rows to onLoadMoreComplete, which
								// ends the endless-scroll wait, and then recomputes the bounds for
								// the longer list.
								recyclerView.postDelayed(new Runnable() {
									public void run() {
										adapter.onLoadMoreComplete(newItems);
										updateMainBounds();
									}
								}, 300);
							}
						} else if (refresh) {
							((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
							refreshItem.updateState(4, 0);
						} else {
							adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
						}
					}
				}
			};

			String url = app.getApiBaseUrl() + "api/TradeLead/GetTradeleads";
			HashMap<String, String> params = new HashMap<>();
			// location.y holds the longitude and location.x the latitude, so the two are swapped
			// back into their named parameters below.
			params.put("cur_member_id", Long.toString(app.member.memberId));
			params.put("member_id", "0");
			params.put("keyword", keyword == null ? "" : MyApplication.encode(keyword));
			params.put("category_id", Integer.toString(cid));
			params.put("area_id", Integer.toString(aid));
			params.put("distance", Integer.toString(this.distance));
			params.put("lower_price", Integer.toString(lp));
			params.put("high_price", Integer.toString(hp));
			params.put("type", Integer.toString(this.typeIndex + 1));
			params.put("deliver_mode", Integer.toString(this.deliverModeIndex + 1));
			params.put("transport_mode", Integer.toString(this.transportModeIndex + 1));
			params.put("longitude", Float.toString(this.location.y));
			params.put("latitude", Float.toString(this.location.x));
			// The page size set in setupRecyclerView (20) is also the number of rows requested.
			params.put("request_count", Integer.toString(this.adapter.getEndlessPageSize()));
			params.put("exclude_ids", excluded);
			params.put("device_type", "1");
			params.put("device_token", deviceToken);

            Bundle bundle = new Bundle();
            bundle.putBoolean("flag", flag);

			HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params, bundle)
					.setUserAgent(DeviceInfo.describeDevice());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		} else if (flag) {
			// Posted: a pull-to-refresh starts inside the bounce callback, which must finish first.
			refreshItem.endRefresh(recyclerView);
		} else {
			adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
		}
	}

    /**
     * Rebuilds the child panel with one row per child of currentCategory. While currentCategory is
     * still the root, or has no children, the list becomes empty.
     */
    public void loadChildFilterItems() {
        final BounceHost layoutManager = (BounceHost) childFilterRecyclerView.getLayoutManager();
        // The child list is returned to its top first, so a new parent's children start at the
        // first row.
        childFilterRecyclerView.scrollBy(0, -layoutManager.getOffsetY());

        final List<FlexibleItem> newItems = new ArrayList<>();
        if (currentCategory != rootCategory) {
            JSONArray subCategories = currentCategory.getJSONArray("children");
            if (subCategories != null && subCategories.size() > 0) {
                for (int i = 0; i < subCategories.size(); i++) {
                    newItems.add(new TradeleadListFilterItem(this));
                }
            }
        }

        // Posted 300 ms later, the same delay as the drop-down rows, and the child bounds are
        // updated for the new count.
        childFilterRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                childFilterAdapter.updateDataSet(newItems);
                updateChildFilterBounds();
            }
        }, 300);
    }

	/**
	 * Called by the adapter's endless scrolling; it appends the next page and excludes the ids
	 * already shown.
	 */
	@Override
	public void onLoadMore() {
		loadTradeleads(false);
	}
}
