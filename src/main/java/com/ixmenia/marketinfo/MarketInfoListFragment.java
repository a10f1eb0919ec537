/*
 * Shows a paged, pull-to-refresh list of market info entries for one category passed in the
 * fragment arguments, with an optional horizontal strip of child categories and a header holding a
 * search field and a subscribe toggle. onActivityCreated builds the header, the main list and the
 * category strip in that order. It may also fetch missing child categories, whose response
 * rebuilds the strip and loads the first page. loadMarketInfos sends the HTTP request and, on the
 * main thread, either replaces the list (refresh) or appends to it (load more), then
 * updateBounceOffsets recomputes the scroll limits from the item count. All paths share the
 * mutable category object (its "children" array is filled in at runtime), selectedIndex, keyword
 * and the animating flag. The subscribe button doubles as "cancel search" while the keyword button
 * is hidden.
 */
package com.ixmenia.marketinfo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.ixmenia.login.LoginOverlayerActivity;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own listener for text edits, clicks, editor actions, endless loading,
 * visibility changes and bounce-index changes, so these callbacks all read and write the same
 * fields below.
 */
public class MarketInfoListFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, FlexibleAdapter.FlexibleAdapterListener, FragmentVisibilityListener, IndexListener {

    private RecyclerView recyclerView;
    /**
     * Holds the refresh header, MarketInfoItem rows and the load-more footer; its item count
     * drives both the exclude list and the bounce bounds.
     */
    public FlexibleAdapter<FlexibleItem> itemAdapter;
    private RecyclerView categoryRecyclerView;
    /**
     * Stays null until the category has a non-empty "children" array; initCategoryRecycler
     * replaces it each time it runs.
     */
    public FlexibleAdapter<FlexibleItem> categoryAdapter;
    private RelativeLayout headerLayout;
    private Button keywordButton;
    /**
     * Set before a header animation starts and cleared on end or cancel; onClick and
     * onEditorAction refuse to act while it is true, so two margin animations never overlap.
     */
    private boolean animating = false;

    /**
     * Scrollable header whose visual state follows onIndexChanged and the refresh responses.
     */
    public OverscrollToRefreshItem refreshItem;

    /**
     * Index into category's "children" array; subscription checks, list loading and the strip
     * highlight all read it, and nothing here bounds-checks it against the array size.
     */
    public int selectedIndex = 0;

    /**
     * Null until the arguments or the search input set it; afterTextChanged stores a trimmed copy,
     * onEditorAction an untrimmed one.
     */
    public String keyword = null;
    /**
     * Filled in initViews from the arguments; loadChildCategories later writes a "children" array
     * into this same object.
     */
    public JSONObject category = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.marketinfo_list_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews may start loadChildCategories, whose response calls loadMarketInfos and needs
        // itemAdapter and refreshItem; the response is delivered through onPostExecute on the main
        // thread, so it runs only after these three synchronous calls finish.
        initViews();
        initRecyclerView();
        initCategoryRecycler();
    }

    private void initViews() {

        // The category may arrive as a plain HashMap, which is wrapped in a JSONObject, or as a
        // JSONObject; any other type leaves category null.
        Serializable categoryObject = getArguments().getSerializable("category");
        if (categoryObject != null) {
            if (categoryObject instanceof HashMap) {
                category = new JSONObject((HashMap<String, Object>) categoryObject);
            } else if (categoryObject instanceof JSONObject) {
                category = (JSONObject) categoryObject;
            }
        }

        // Without a category the host activity is finished and every later header setup step in
        // the else branch is skipped.
        if (category == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            keyword = getArguments().getString("keyword");

            headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
            // 处理状态栏高度
            if (Build.VERSION.SDK_INT >= 19) {
                ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
                lp.height += DisplayUtils.getStatusBarHeight(getActivity());
                headerLayout.setLayoutParams(lp);
            }
            Button backButton = (Button) headerLayout.findViewById(R.id.btn_back);
            backButton.setOnClickListener(this);
            Button subscribeButton = (Button) headerLayout.findViewById(R.id.btn_subscribe);
            subscribeButton.setOnClickListener(this);
            RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
            // The search field gets a rounded background with 6 dp corners, and the icon is tinted
            // with SRC_IN so its shape is kept while its colour is replaced.
            int searchColor = ContextCompat.getColor(getActivity(), R.color.material_translucent_black_200);
            searchLayout.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 6f), searchColor));
            ImageView searchIcon = (ImageView) headerLayout.findViewById(R.id.iv_search);
            Drawable searchDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
            searchDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
            searchIcon.setImageDrawable(searchDrawable);
            TextView searchText = (TextView) getView().findViewById(R.id.tv_search);
            // The placeholder shows the keyword when it is non-blank, otherwise a prompt built
            // from the category's "text"; afterTextChanged repeats this rule and must stay in step
            // with it.
            if (keyword != null && keyword.trim().length() > 0) {
                searchText.setText(keyword);
            } else {
                searchText.setText(String.format("搜索\"%s\"类目", category.getString("text")));
            }
            EditText searchInput = (EditText) headerLayout.findViewById(R.id.edt_search);
            // A single-line input makes the enter key fire an editor action, handled by
            // onEditorAction, instead of inserting a newline.
            searchInput.setSingleLine();
            searchInput.addTextChangedListener(this);
            searchInput.setOnEditorActionListener(this);
            // Tapping this button enters search mode, and its visibility marks the mode: GONE
            // means search is active, which onClick checks before deciding what the subscribe
            // button does.
            keywordButton = (Button) searchLayout.findViewById(R.id.btn_keyword);
            keywordButton.setOnClickListener(this);

            // Called before any children are loaded, so isSubscribed falls back to the parent
            // category's own id at this point.
            updateSubscribeButton();

            // 有子类目但尚未加载时，先加载子类目
            int childrenCount = category.getIntValue("children_count");
            JSONArray children = category.getJSONArray("children");
            // Only a category that claims children but has none loaded triggers the fetch; a
            // category that already carries its children skips it.
            if (childrenCount > 0 && (children == null || children.size() <= 0)) {
                loadChildCategories();
            }
        }
    }

    /**
     * Fetches the child categories of the current category; when no network is available nothing
     * happens and no error is shown.
     */
    private void loadChildCategories() {
        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            int categoryId = category.getIntValue("id");
            DeviceToken token = DeviceToken.load();
            String deviceToken = token != null ? token.deviceToken : "";
            // getActivity() is checked because the fragment may be detached by the time the
            // response arrives; an empty body or empty array leaves all state unchanged.
            HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    if (getActivity() != null && response.body != null && response.body.length() > 0) {
                        JSONArray children = JSON.parseArray(response.body);
                        if (children != null && children.size() > 0) {
                            category.put("children", children);

                            // Order matters: the strip is rebuilt first so categoryAdapter exists,
                            // then the subscribe button switches to the first child's id, then the
                            // first page loads in append mode, excluding whatever ids the adapter
                            // already holds.
                            initCategoryRecycler();
                            updateSubscribeButton();
                            loadMarketInfos(false);
                        }
                    }
                }

                // onPostExecute runs on the main thread, so the view updates in onResponse happen
                // on the UI thread.
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }
            };
            String url = app.getApiBaseUrl() + "api/Category/GetMarketInfoClassList";
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("parent_id", Long.toString(categoryId));
                params.put("load_child_flag","0");
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle extra = new Bundle();
            HttpRequest req = new HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
            // THREAD_POOL_EXECUTOR lets this request run in parallel with the other HttpTask
            // requests instead of queuing on AsyncTask's serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        }
    }

    /**
     * Returns false for a guest (memberId 0 or less). The saved ids are wrapped in commas and
     * searched for ",id," so partial numbers never match: pushClsIds "3,12,45" gives ",3,12,45,",
     * which contains ",12," but not ",2,". An empty or null pushClsIds gives ",", which contains
     * no id.
     */
    private boolean isSubscribed() {
        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        boolean subscribed = false;
        if (app.member.memberId > 0) {
            String subscribedCategoryIds = ",";
            if (app.member.pushClsIds != null && app.member.pushClsIds.length() > 0) {
                subscribedCategoryIds = String.format(",%s,", app.member.pushClsIds);
            }

            int childrenCount = category.getIntValue("children_count");
            JSONArray children = category.getJSONArray("children");
            int categoryId = 0;
            // The selected child's id is checked once children are loaded; before that, or for a
            // category without children, the parent's own id is used.
            if (childrenCount > 0 && children != null && children.size() > 0) {
                categoryId = children.getJSONObject(selectedIndex).getIntValue("id");
            } else {
                categoryId = category.getIntValue("id");
            }
            String text = String.format(",%d,", categoryId);
            subscribed = subscribedCategoryIds.contains(text);
        }

        return subscribed;
    }

    /**
     * Looks the button up on each call; it also restores the background and label that search mode
     * replaced with a transparent "cancel search" state.
     */
    private void updateSubscribeButton() {
        Button subscribeButton = (Button) headerLayout.findViewById(R.id.btn_subscribe);
        // 设置订阅按钮
        if (isSubscribed()) {
            subscribeButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_black_200));
            subscribeButton.setText("已订阅");
        } else {
            subscribeButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
            subscribeButton.setText("订阅栏目");
        }
    }

    private void initRecyclerView() {

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // The adapter starts without data rows; items are added only by loadMarketInfos responses.
        itemAdapter = new FlexibleAdapter<>(null);
        itemAdapter.setAnimationOnScrolling(true);
        recyclerView.setAdapter(itemAdapter);
        recyclerView.setHasFixedSize(true);

        // Dividers are registered only for rows of the marketinfo_item layout, and edge dividers
        // are turned off.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.marketinfo_item, 0, 1, 0, 0)
                .withEdge(false);
        recyclerView.addItemDecoration(builder);

        // Disable change animations
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // 60 dp is both the refresh header height and the top bounce limit, so the list can rest
        // with the header scrolled just out of view.
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 60f);
        BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Passing this makes the layout manager report bounce state changes to onIndexChanged.
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        // Estimates the absolute vertical scroll offset from the first visible position, assuming
        // a 60 dp header at position 0 and 90 dp plus 1 px for every later row. At density 2 the
        // header is 120 px and a row 181 px, so position 3 with top -50 gives 120 + 2 * 181 + 50 =
        // 532. MIN_VALUE is returned when there are no items or no visible child, and always for
        // the horizontal axis.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int offsetY = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    View child = null;
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        child = layoutManager.findViewByPosition(position);
                    }
                    if (child != null) {
                        int top = layoutManager.getDecoratedTop(child);
                        // header
                        float headerHeight = (float)DisplayUtils.dpToPx(getActivity(), 60f);
                        // normal view
                        int itemHeight = DisplayUtils.dpToPx(getActivity(), 90f) + 1;
                        if (position == 0) {
                            offsetY = (int) ((-top) + 0.5f);
                        } else {
                            offsetY = (int) (headerHeight + (position - 1) * itemHeight - top + 0.5f);
                        }
                    }
                }
                return offsetY;
            }
        });
        // The listener removes itself first so it runs only once, after the first layout, when
        // recyclerView.getHeight() is known and the bounds can be computed.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Now that the layout is done, update bounds
                updateBounceOffsets();
                int scrollOffset = DisplayUtils.dpToPx(getActivity(), 60f);
                // Scrolling down by the header height leaves the refresh header hidden above the
                // first row at start.
                recyclerView.scrollBy(0, scrollOffset);
            }
        });

        // Page size 20 becomes request_count in loadMarketInfos. LoadMoreItem is shown while
        // onLoadMore runs, and top endless loading is off, so paging only happens at the bottom.
        refreshItem = new OverscrollToRefreshItem(headerHeight);
        itemAdapter.addScrollableHeader(refreshItem);
        itemAdapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener((FlexibleAdapter.FlexibleAdapterListener) this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Guarded by getActivity() because it also runs from delayed runnables that may fire after the
     * fragment is detached.
     */
    private void updateBounceOffsets() {
        if (getActivity() != null) {
            int headerHeight = DisplayUtils.dpToPx(getActivity(), 60f);
            int adsBannerHeight = DisplayUtils.dpToPx(getActivity(), 40f);
            // header
            int topOffset = headerHeight + adsBannerHeight;
            if (itemAdapter.getCurrentItems().size() > 2) {
                // minus header and banner ads
                topOffset += (itemAdapter.getCurrentItems().size() - 2) * (DisplayUtils.dpToPx(getActivity(), 90f) + 1);
            }

            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
            // When getBounceState(2) returns 3, which is the same state value onIndexChanged
            // treats as a refresh trigger, the top limit is 0 so the header stays reachable.
            // Otherwise the top limit is the header height, and the bottom limit is never below
            // it.
            if (layoutManager.getBounceState(2) == 3) {
                layoutManager.setBounds(0, 0, 0, Math.max(0, topOffset - recyclerView.getHeight()));
            } else {
                // always allow bouncing top
                layoutManager.setBounds(0, headerHeight, 0, Math.max(headerHeight, topOffset - recyclerView.getHeight()));
            }
        }
    }

    /**
     * Runs at start and again after children arrive. When children_count is positive the 44 dp
     * container is shown even before children load, leaving an empty strip until then; otherwise
     * it collapses to height 0 and GONE.
     */
    private void initCategoryRecycler() {

        categoryRecyclerView = (RecyclerView) getView().findViewById(R.id.category_recycler_view);

        FrameLayout layout = (FrameLayout) categoryRecyclerView.getParent();
        int childrenCount = category.getIntValue("children_count");
        if (childrenCount > 0) {
            layout.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 44f);
            layout.setVisibility(View.VISIBLE);

            JSONArray children = category.getJSONArray("children");
            if (children != null && children.size() > 0) {
                categoryAdapter = new FlexibleAdapter<>(createCategoryItems());
                categoryRecyclerView.setAdapter(categoryAdapter);
                categoryRecyclerView.setHasFixedSize(true);

                // Disable change animations
                ((SimpleItemAnimator) categoryRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

                BounceLinearLayoutManager bouncingLayoutManager = new BounceLinearLayoutManager(0, false, categoryRecyclerView);
                // The vertical offset is position times (44 dp + 1 px) minus the first child's
                // top, or MIN_VALUE when nothing is laid out; the horizontal offset is always
                // MIN_VALUE.
                bouncingLayoutManager.setBounceListener(new OffsetProvider() {
                    @Override
                    public int getHorizontalOffset() {
                        return Integer.MIN_VALUE;
                    }

                    @Override
                    public int getVerticalOffset() {
                        int offsetY = Integer.MIN_VALUE;
                        if (bouncingLayoutManager.getItemCount() > 0) {
                            View child = null;
                            int position = bouncingLayoutManager.findFirstVisibleItemPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                child = bouncingLayoutManager.findViewByPosition(position);
                            }
                            if (child != null) {
                                int top = bouncingLayoutManager.getDecoratedTop(child);
                                int itemHeight = DisplayUtils.dpToPx(getActivity(), 44f) + 1;
                                offsetY = position * itemHeight - top;
                            }
                        }
                        return offsetY;
                    }
                });

                // Limit the horizontal bounds to the total width of the category items
                int maxLeft = 0;
                for (int i = 0; i < categoryAdapter.getItemCount(); i++) {
                    MarketInfoCategoryItem item = (MarketInfoCategoryItem) categoryAdapter.getItem(i);
                    int childWidth = item.getChildWidth(getActivity(), i);
                    maxLeft += childWidth;
                }
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) categoryRecyclerView.getLayoutManager();
                layoutManager.setBounds(0, 0, Math.max(0, maxLeft - metrics.widthPixels), 0);
            }
        } else {
            layout.getLayoutParams().height = 0;
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates one MarketInfoCategoryItem per child; each item is given only this fragment, not the
     * child's JSON, and an empty or missing array gives an empty list.
     */
    private List<FlexibleItem> createCategoryItems() {

        List<FlexibleItem> categoryItems = new ArrayList<FlexibleItem>();

        JSONArray children = category.getJSONArray("children");
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                categoryItems.add(new MarketInfoCategoryItem(this));
            }
        }

        return categoryItems;
    }

    /**
     * flag true means refresh: a loading dialog is shown, exclude_ids is "0" and the response
     * replaces the list. flag false means load more: the ids already shown are excluded and the
     * response is appended.
     */
    private void loadMarketInfos(final boolean flag) {
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {

            int childrenCount = category.getIntValue("children_count");
            JSONArray children = category.getJSONArray("children");

            int activeCategoryId = 0;
            // A category that expects children but has none loaded makes no request; on a refresh
            // the header's refresh state is ended so it does not stay stuck.
            if (childrenCount > 0) {
                if (children == null || children.size() <= 0) {
                    if (flag) {
                        refreshItem.endRefresh(recyclerView);
                    }
                    return;
                }
                activeCategoryId = children.getJSONObject(selectedIndex).getIntValue("id");
            } else
                activeCategoryId = category.getIntValue("id");

            if (flag) {
                // Show loading
                LoadingDialogFragment.showLoading(getActivity());
            }

            // Builds a comma list of the ids of every MarketInfoItem in the adapter, skipping the
            // header and footer. Items 5 and 9 give "5,9," and then "5,9"; no items give "0".
            String excludeIds = "";
            if (flag) {
                excludeIds = "0";
            } else {
                for (int index = 0; index < itemAdapter.getItemCount(); index++) {
                    if (itemAdapter.getItem(index) instanceof MarketInfoItem) {
                        excludeIds += String.format("%d,", ((MarketInfoItem) itemAdapter.getItem(index)).info.getIntValue("id"));
                    }
                }

                if (excludeIds.length() > 0) {
                    excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                } else {
                    excludeIds = "0";
                }
            }

            DeviceToken token = DeviceToken.load();
            String deviceToken = token != null ? token.deviceToken : "";
            HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        Bundle bundle = response.headers;
                        // Reads flag back from the response headers instead of capturing the
                        // method parameter; the request carries it in its extra bundle.
                        final boolean flag = bundle.getBoolean("flag");

                        if (flag) {
                            // Hiding loading
                            LoadingDialogFragment.dismissLoading(getActivity());
                        }

                        if (response.body != null && response.body.length() > 0) {
                            JSONArray markets = JSON.parseArray(response.body);

                            final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                            if (markets != null && markets.size() > 0) {
                                for (int index = 0; index < markets.size(); index++) {
                                    JSONObject market = markets.getJSONObject(index);

                                    items.add(new MarketInfoItem(market));
                                }
                            }

                            // On refresh the bounce is released and the header set to state 4
                            // first; the data swap and bound recalculation follow 300 ms later
                            // through postDelayed on the list.
                            if (flag) {
                                // Reset loading indicator
                                ((BounceLinearLayoutManager)recyclerView.getLayoutManager()).releaseBounce(2);

                                refreshItem.updateState(4, 0);

                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemAdapter.updateDataSet(items);
                                        // Bounds are recomputed after the swap because
                                        // updateBounceOffsets reads the adapter's current item
                                        // count.
                                        updateBounceOffsets();
                                    }
                                }, 300L);
                            } else {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appending goes through onLoadMoreComplete so the adapter
                                        // ends its load-more state together with adding the rows.
                                        itemAdapter.onLoadMoreComplete(items);
                                        updateBounceOffsets();
                                    }
                                }, 300L);

                            }

                        } else if (flag) {
                            refreshItem.endRefresh(recyclerView);
                        } else {
                            itemAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                            updateBounceOffsets();
                        }
                    }

                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }
            };
            String url = app.getApiBaseUrl() + "api/MarketInfo/GetMarketInfos";
            HashMap<String, String> params = new HashMap<String, String>();
            // A guest sends member_id 0.
            params.put("member_id", Long.toString(app.member.memberId));
            // keyword may be null here when no argument or input has set it; it is then sent empty.
            params.put("keyword", MyApplication.encode(keyword));
            params.put("category_id", Integer.toString(activeCategoryId));
            // Equals the endless page size, 20, set in initRecyclerView.
            params.put("request_count", Integer.toString(itemAdapter.getEndlessPageSize()));
            params.put("exclude_ids", excludeIds);
            params.put("device_type", "1");
            params.put("device_token", deviceToken);
            Bundle extra = new Bundle();
            extra.putBoolean("flag", flag);
            HttpRequest req = new HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

        }

    }

    /**
     * Called by the adapter when the list nears its end; it always appends.
     */
    @Override
    public void onLoadMore() {
        loadMarketInfos(false);
    }

    /**
     * Picking the already selected index does nothing. Otherwise the old and new strip items are
     * redrawn, the list is refreshed for the new child, and the strip is scrolled to centre the
     * selected item.
     */
    public void selectCategory(int index) {
        if (index != selectedIndex) {
            int pastIndex = selectedIndex;
            selectedIndex = index;

            // 更新订阅按钮
            updateSubscribeButton();

            // 刷新前后选中的类目
            categoryAdapter.notifyItemChanged(pastIndex);
            categoryAdapter.notifyItemChanged(index);
            // 重新加载商户列表
            loadMarketInfos(true);

            // 设置类目可见
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Centres the selected item, clamped to the scrollable range. Ten 200 px items on a
            // 1080 px screen, selecting index 7: centre 1400 + 100 = 1500, minus 540 is 960,
            // capped at 2000 - 1080 = 920.
            int childLeft = 0;
            int selectedItemLeft = 0;
            for (int i = 0; i < categoryAdapter.getItemCount(); i++) {
                MarketInfoCategoryItem item = (MarketInfoCategoryItem) categoryAdapter.getItem(i);
                if (i == selectedIndex) {
                    selectedItemLeft = childLeft + item.getChildWidth(getActivity(), i) / 2;
                }
                childLeft += item.getChildWidth(getActivity(), i);
            }
            selectedItemLeft -= metrics.widthPixels / 2;
            int maxitemLeft = childLeft - metrics.widthPixels;
            maxitemLeft = maxitemLeft < 0 ? 0 : maxitemLeft;
            selectedItemLeft = selectedItemLeft < 0 ? 0 : selectedItemLeft;
            selectedItemLeft = selectedItemLeft > maxitemLeft ? maxitemLeft : selectedItemLeft;
            BounceHost bounceHost = (BounceHost) categoryRecyclerView.getLayoutManager();
            // getOffsetX is the strip's current horizontal offset, so scrolling by the difference
            // lands exactly on the target.
            categoryRecyclerView.smoothScrollBy(selectedItemLeft - bounceHost.getOffsetX(), 0);
        }
    }

    @Override
    public void onPreShow() {
        // While this fragment is about to be shown, the navigation fragment's edge threshold is
        // set to 20 dp; onPreHide sets it back to a third of the screen width.
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (navigationFragment != null) {
            navigationFragment.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20f));
        }
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onPreHide() {
        // getActivity() is checked here, unlike in onPreShow, because hiding can happen while the
        // fragment is being detached.
        if (getActivity() != null) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                navigationFragment.setEdgeThreshold(metrics.widthPixels / 3f);
            }
        }
    }

    @Override
    public void onHidden() {
    }

    /**
     * Bounce state 3 triggers a refresh whatever the type; only type 2 events are forwarded to the
     * refresh header's display.
     */
    @Override
    public void onIndexChanged(int type, int state, int index) {
        if (state == 3) {
            loadMarketInfos(true);
        }

        if (type == 2) {
            refreshItem.updateState(state, index);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The placeholder icon and text hide while the input has text. keyword is updated on every
     * edit, but the list reloads only from onEditorAction.
     */
    @Override
    public void afterTextChanged(Editable s) {

        EditText searchInput = (EditText) headerLayout.findViewById(R.id.edt_search);
        ImageView searchIcon = (ImageView) headerLayout.findViewById(R.id.iv_search);
        TextView searchText = (TextView) headerLayout.findViewById(R.id.tv_search);
        if ((searchInput.getText() != null && searchInput.getText().length() > 0)) {
            searchIcon.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
        } else {
            searchIcon.setVisibility(View.VISIBLE);
            searchText.setVisibility(View.VISIBLE);
        }
        keyword = s.toString().trim();
        if (keyword != null && keyword.trim().length() > 0) {
            searchText.setText(keyword);
        } else {
            searchText.setText(String.format("搜索\"%s\"类目", category.getString("text")));
        }
    }

    /**
     * Dispatches header taps: back pops the navigation stack, the subscribe button either leaves
     * search mode or toggles the subscription, and the keyword button enters search mode.
     */
    @Override
    public void onClick(View v) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();

        if (v.getId() == R.id.btn_back) {
            // 返回按钮
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        } else if (v.getId() == R.id.btn_subscribe) {
            // 订阅按钮
            if (!animating) {
                // keywordButton being GONE means search mode is active, so the subscribe button
                // acts as "cancel search" here.
                if (keywordButton.getVisibility() == View.GONE) {
                    animating = true;
                    // 取消搜索，隐藏文本输入框并恢复标题栏
                    final EditText searchInput = (EditText) headerLayout.findViewById(R.id.edt_search);
                    searchInput.post(new ShowKeyboardRunnable(searchInput));

                    final RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
                    final ImageView searchIcon = (ImageView) headerLayout.findViewById(R.id.iv_search);
                    final TextView searchText = (TextView) headerLayout.findViewById(R.id.tv_search);
                    final Button backButton = (Button) headerLayout.findViewById(R.id.btn_back);
                    final ImageView backIcon = (ImageView) headerLayout.findViewById(R.id.iv_back);
                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.setDuration(300);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Animates the search field's left margin from 15 dp to 50 dp. At
                            // density 2 and value 0.5: 100 * 0.5 + 30 * 0.5 = 65 px.
                            Float value = Float.valueOf(animation.getAnimatedValue().toString());

                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();
                            int startMargin = DisplayUtils.dpToPx(getActivity(), 50f);
                            layoutParams.leftMargin = (int) (startMargin * value + (DisplayUtils.dpToPx(getActivity(), 15f) * (1 - value)) + 0.5f);
                            searchLayout.setLayoutParams(layoutParams);
                            searchLayout.requestLayout();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // End and cancel restore the same state, so an interrupted animation
                            // still leaves the normal header. The input becomes INVISIBLE rather
                            // than GONE, keeping its layout space, and updateSubscribeButton
                            // replaces the "cancel search" label.
                            animating = false;

                            keywordButton.setVisibility(View.VISIBLE);
                            searchText.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            backIcon.setVisibility(View.VISIBLE);
                            searchIcon.setVisibility(View.VISIBLE);

                            app.hideKeyboard(getActivity());
                            searchInput.setVisibility(View.INVISIBLE);

                            updateSubscribeButton();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            animating = false;

                            keywordButton.setVisibility(View.VISIBLE);
                            searchText.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            backIcon.setVisibility(View.VISIBLE);
                            searchIcon.setVisibility(View.VISIBLE);

                            app.hideKeyboard(getActivity());
                            searchInput.setVisibility(View.INVISIBLE);

                            updateSubscribeButton();

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();

                } else {
                    // Guests are sent to login. Without network, or while a loading dialog is
                    // already showing, the tap is ignored, which keeps a second request from
                    // starting while one is pending.
                    if (app.member.memberId > 0) {
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                            if (!LoadingDialogFragment.isLoadingShowing(getActivity())) {
                                int childrenCount = category.getIntValue("children_count");
                                JSONArray children = category.getJSONArray("children");
                                int categoryId = 0;
                                if (childrenCount > 0) {
                                    if (children == null || children.size() <= 0) {
                                        return;
                                    }
                                    categoryId = children.getJSONObject(selectedIndex).getIntValue("id");
                                } else {
                                    categoryId = category.getIntValue("id");
                                }

                                // The message is picked from the subscription state before the
                                // request; the server call is the same for subscribing and
                                // unsubscribing.
                                String loadingMessage = isSubscribed() ? "取消栏目订阅..." : "订阅栏目...";
                                LoadingDialogFragment.showLoadingMessage(getActivity(), loadingMessage);

                                DeviceToken token = DeviceToken.load();
                                String deviceToken = token != null ? token.deviceToken : "";
                                HttpTask task = new HttpTask() {
                                    protected void onResponse(HttpResponse response) {
                                        if (getActivity() != null) {
                                            // Hiding loading
                                            LoadingDialogFragment.dismissLoading(getActivity());

                                            if (response.body != null && response.body.length() > 0) {
                                                JSONObject result = JSON.parseObject(response.body);

                                                if (result != null && result.containsKey("result")) {
                                                    int operationResult = result.getIntValue("result");
                                                    // On a positive result the local pushClsIds is
                                                    // toggled to match: removing 12 from ",3,12," gives
                                                    // ",3," and then "3"; adding 7 to ",3," gives
                                                    // ",3,7," and then "3,7". Removing the last id
                                                    // leaves ",", which becomes "".
                                                    if (operationResult > 0) {
                                                        // The id is read again from selectedIndex when the
                                                        // response arrives, not from the value sent with the
                                                        // request.
                                                        int cid = 0;
                                                        int childrenCount = category.getIntValue("children_count");
                                                        if (childrenCount > 0) {
                                                            cid = category.getJSONArray("children").getJSONObject(selectedIndex).getIntValue("id");
                                                        } else {
                                                            cid = category.getIntValue("id");
                                                        }

                                                        final Button subscribeButton = (Button) headerLayout.findViewById(R.id.btn_subscribe);

                                                        String subscribedCategoryIds = ",";
                                                        if (app.member.pushClsIds != null && app.member.pushClsIds.length() > 0) {
                                                            subscribedCategoryIds = String.format(",%s,", app.member.pushClsIds);
                                                        }

                                                        String categoryIdText = String.format(",%d,", cid);
                                                        if (subscribedCategoryIds.contains(categoryIdText)) {
                                                            subscribedCategoryIds = subscribedCategoryIds.replace(categoryIdText, ",");
                                                        } else {
                                                            subscribedCategoryIds += String.format("%d,", cid);
                                                        }

                                                        if (subscribedCategoryIds.length() > 1) {
                                                            app.member.pushClsIds = subscribedCategoryIds.substring(1, subscribedCategoryIds.length() - 1);
                                                        } else {
                                                            app.member.pushClsIds = "";
                                                        }
                                                        // 更新ui
                                                        updateSubscribeButton();
                                                    }
                                                }
                                            }
                                        }

                                    }

                                    @Override
                                    protected void onPostExecute(HttpTask.HttpResponse o) {
                                        onResponse(o);
                                    }
                                };
                                String url = app.getApiBaseUrl() + "api/Membership/SubscribeCategory";
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("member_id", Long.toString(app.member.memberId));
                                params.put("category_id", Integer.toString(categoryId));
                                params.put("device_type", "1");
                                params.put("device_token", deviceToken);
                                Bundle extra = new Bundle();
                                extra.putInt("category_id", categoryId);
                                HttpRequest req = new HttpRequest(url, params, extra).setUserAgent(DeviceInfo.describeDevice());
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
                            }
                        }
                    } else {
                        // 跳转到登陆页面
                        Intent next = new Intent(getActivity(), LoginOverlayerActivity.class);
                        getActivity().startActivity(next);
                        getActivity().overridePendingTransition(
                                R.anim.activity_push_bottom_in,
                                R.anim.activity_fixed);
                    }
                }
            }
        } else if (v == keywordButton) {
            // 进入搜索状态
            if (!animating) {
                animating = true;

                Button backButton = (Button) headerLayout.findViewById(R.id.btn_back);
                ImageView backIcon = (ImageView) headerLayout.findViewById(R.id.iv_back);
                backButton.setVisibility(View.GONE);
                backIcon.setVisibility(View.GONE);
                TextView searchText = (TextView) headerLayout.findViewById(R.id.tv_search);
                searchText.setVisibility(View.GONE);
                final EditText searchInput = (EditText) headerLayout.findViewById(R.id.edt_search);
                searchInput.setVisibility(View.VISIBLE);
                searchInput.post(new ShowKeyboardRunnable(searchInput));
                final RelativeLayout searchLayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
                final Button subscribeButton = (Button) headerLayout.findViewById(R.id.btn_subscribe);
                subscribeButton.setBackgroundColor(Color.TRANSPARENT);
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = Float.valueOf(animation.getAnimatedValue().toString());

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();
                        int startMargin = DisplayUtils.dpToPx(getActivity(), 15f);
                        layoutParams.leftMargin = (int) (DisplayUtils.dpToPx(getActivity(), 50f) * (1 - value) + startMargin * value + 0.5f);
                        searchLayout.setLayoutParams(layoutParams);
                        searchLayout.requestLayout();
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hiding keywordButton here is what marks search mode as active for later
                        // subscribe-button taps. The input is filled with the current keyword and
                        // the caret moved to its end.
                        animating = false;

                        keywordButton.setVisibility(View.GONE);
                        subscribeButton.setText("取消搜索");
                        searchInput.setText(keyword);
                        if (keyword.length() > 0) {
                            searchInput.setSelection(keyword.length());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;

                        keywordButton.setVisibility(View.GONE);
                        subscribeButton.setText("取消搜索");
                        searchInput.setText(keyword);
                        if (keyword.length() > 0) {
                            searchInput.setSelection(keyword.length());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();

            }
        }
    }

    /**
     * Any editor action with non-blank text runs the subscribe-button branch, which in search mode
     * animates back to the normal header, and then refreshes the list with the keyword. Blank text
     * or a running animation returns false, leaving the event to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Button subscribeButton = (Button) headerLayout.findViewById(R.id.btn_subscribe);
        // Unlike afterTextChanged, the keyword is stored untrimmed here, so leading or trailing
        // spaces reach the request.
        keyword = v.getText().toString();
        if ((keyword != null && keyword.trim().length() > 0) && !animating) {
            onClick(subscribeButton);
            loadMarketInfos(true);

            return true;
        } else {
            return false;
        }
    }

}
