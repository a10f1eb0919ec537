/*
 * Shows one member's actions, chosen by the "action" argument, as a list with four tabs: market
 * info, trade leads, sale products and shops. The list sits in a RecyclerView with a bouncing
 * layout manager, a pull-to-refresh header row and an endless load-more row. A tab click, a pull
 * past the trigger and a load-more request all call one of four load methods. Each load method
 * sends an HttpTask, builds items from the JSON array in the response, and applies them 300 ms
 * later. After that, updateBounceRange recomputes the scroll bounds from estimated row heights.
 * tabIndex is the state everything shares: it picks the request, drops responses for a tab no
 * longer shown, and picks the height estimate.
 */
package com.ixmenia.usercenter;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoItem;
import com.ixmenia.saleproduct.MyProductItem;
import com.ixmenia.shop.ShopItem;
import com.ixmenia.tradelead.TradeleadItem;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyActionFragment extends Fragment implements View.OnClickListener,
        FlexibleAdapter.FlexibleAdapterListener, IndexListener {
    /**
     * Active tab: 0 market info, 1 trade leads, 2 sale products, 3 shops. It must be set before a
     * load starts, because each response handler checks it and drops results for any other tab.
     */
    private int tabIndex = 0;
    /**
     * The code assumes the adapter holds the header row at position 0, the data rows after it, and
     * the load-more row last. updateBounceRange subtracts 2 from the item count on that basis.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Header row that shows the pull state. onIndexChanged drives it, and the refresh branch of
     * each response handler resets it.
     */
    public OverscrollToRefreshItem overscrollItem;
    /**
     * Sent as the "action" parameter on every request. It is overwritten from the arguments in
     * initViews, so the default of 1 only holds before that.
     */
    private int actionType = 1;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.uc_my_action, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews needs getView(), which is only non-null once onCreateView has returned the
        // inflated layout.
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // Bundle.getInt gives 0 if the caller did not put an "action" argument, and that 0 is then
        // sent to the server.
        actionType = getArguments().getInt("action");

        // Wires the back button and the four tab buttons in the header to onClick.
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From API 19 on, the header grows by the status bar height so its buttons sit below the
        // bar. This assumes the layout gives the header a fixed pixel height, for example 150 px
        // plus a 75 px bar gives 225 px.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams lp = rl.getLayoutParams();
            lp.height = lp.height + DisplayUtils.getStatusBarHeight(getActivity());
            rl.setLayoutParams(lp);
        }
        ((Button) rl.findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) rl.findViewById(R.id.btn_market)).setOnClickListener(this);
        ((Button) rl.findViewById(R.id.btn_tradelead)).setOnClickListener(this);
        ((Button) rl.findViewById(R.id.btn_product)).setOnClickListener(this);
        ((Button) rl.findViewById(R.id.btn_shop)).setOnClickListener(this);

        // Must run after the header setup, since it also looks up views through getView().
        initRecyclerView();
    }

    /**
     * Builds the adapter, dividers and bouncing layout manager, then registers the fragment for
     * load-more and pull events. It then inserts the refresh header and scrolls it out of view
     * after the first layout.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // Starts with no items; rows arrive only through updateDataSet or onLoadMoreComplete in
        // the response handlers.
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Registers the row layout of each of the four tabs with the divider decoration.
        // withEdge(false) is passed to the builder.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.tradelead_item, 0, 1, 0, 1)
                .addItemViewType(R.layout.saleproduct_my_product, 0, 1, 0, 1)
                .addItemViewType(R.layout.marketinfo_item, 0, 1, 0, 1)
                .addItemViewType(R.layout.shop_item, 0, 1, 0, 1)
                .withEdge(false);
        recyclerView.addItemDecoration(builder);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Pull distance that triggers a refresh: 60 dp, for example 120 px at density 2. The same
        // value is the header height, the resting top bound, and the first scroll.
        final int dragTrigger = DisplayUtils.dpToPx(getActivity(), 60.0F);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Registers this fragment as the callback, so the layout manager's bounce events arrive in
        // onIndexChanged.
        layoutManager.setBounceCallback(this, 0, dragTrigger, 0, 0);
        // The layout manager asks this provider for the current scroll position, which is rebuilt
        // from the first visible row and the row heights.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // No horizontal offset is ever estimated; the same value as the vertical "unknown"
                // result is returned.
                return Integer.MIN_VALUE + 0;
            }

            // Estimates the scrolled distance of the content from the first visible item
            @Override
            public int getVerticalOffset() {
                // With no items, or no view found for the first visible position, the MIN_VALUE
                // result is returned instead of an estimate.
                if (layoutManager.getItemCount() > 0) {
                    int offset = Integer.MIN_VALUE + 0, firstChild = layoutManager.findFirstVisibleItemPosition();
                    View itemView = firstChild == RecyclerView.NO_POSITION ? null
                            : layoutManager.findViewByPosition(firstChild);
                    if (itemView != null) {
                        // Top edge of the first visible row including its decoration; it is
                        // negative when part of the row has scrolled off.
                        int currOffset = layoutManager.getDecoratedTop(itemView);
                        // Height taken for the header row, matching the dragTrigger size the
                        // header was built with.
                        int target = DisplayUtils.dpToPx(getActivity(), 60.0F);

                        // Market info and trade lead rows are all taken as 90 dp plus a 1 px
                        // divider.
                        if (tabIndex == 0 || tabIndex == 1) {
                            int rowHeight = DisplayUtils.dpToPx(getActivity(), 90.0F) + 1;
                            if (firstChild == 0) {
                                // The header is still visible, so the offset is just how far it
                                // has scrolled off. For example, a top of -30 px gives 30.
                                offset = (int) (-currOffset + 0.5f);
                            } else {
                                // Header height plus the hidden part of the first visible row plus
                                // all rows in between. At density 2, with firstChild 3 and a top
                                // of -50: 120 + 50 + 2 × 181 = 532.
                                offset = (int) (target - currOffset + 0.5f);
                                if (tabIndex == 3) {
                                    for (int i = 1; i < firstChild; i++) {
                                        FlexibleItem item = adapter.getItem(i);
                                        if (item instanceof ShopItem) {
                                            offset += DisplayUtils.dpToPx(getActivity(), 66.0F) + ((ShopItem) item).getItemHeight(getActivity()) + 1;
                                        }
                                    }
                                } else {
                                    offset += (firstChild - 1) * rowHeight;
                                }
                            }
                        } else if (tabIndex == 2) {
                            // Product rows scale with screen width: a third of the width less 64
                            // dp, plus 120 dp and 1 px. At 1080 px and density 3: (1080 − 192) / 3
                            // = 296, so a row is 360 + 296 + 1 = 657.
                            int itemWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 64.0F)) / 3;
                            int rowHeight = DisplayUtils.dpToPx(getActivity(), 120.0F) + itemWidth + 1;
                            if (firstChild == 0) {
                                offset = (int) (-currOffset + 0.5f);
                            } else {
                                offset = (int) (target - currOffset + 0.5f);
                                offset += (firstChild - 1) * rowHeight;
                            }
                        } else if (tabIndex == 3) {
                            // Shop rows differ in height, so every row between the header and the
                            // first visible one is summed. Each counts as 66 dp, plus the item's
                            // own height, plus 1 px.
                            if (firstChild == 0) {
                                offset = (int) (-currOffset + 0.5f);
                            } else {
                                offset = target - currOffset;
                                for (int i = 1; i < firstChild; i++) {
                                    FlexibleItem item = adapter.getItem(i);
                                    if (item instanceof ShopItem) {
                                        offset += DisplayUtils.dpToPx(getActivity(), 66.0F) + ((ShopItem) item).getItemHeight(getActivity()) + 1;
                                    }
                                }
                            }
                        } else {
                            // Any other tab value counts only the header part, with no rows.
                            if (firstChild == 0) {
                                offset = (int) (-currOffset + 0.5f);
                            } else {
                                offset = (int) (target - currOffset + 0.5f);
                            }
                        }
                    }
                    // Still MIN_VALUE when no view was found for the first visible position.
                    return offset;
                }
                return Integer.MIN_VALUE + 0;
            }
        });
        // Runs once after the first layout; the listener removes itself first so later layouts do
        // not repeat this. The bounds need the RecyclerView's height, which is only known after
        // layout. The 60 dp scroll then moves the header out of view.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceRange();
                int offsetBefore = DisplayUtils.dpToPx(getActivity(), 60.0F);
                recyclerView.scrollBy(0, offsetBefore);
            }
        });

        // The header is added as a scrollable header and shown from the start. The page size of 20
        // set here is also sent as request_count. Load-more only triggers at the bottom, because
        // top endless is off.
        overscrollItem = new OverscrollToRefreshItem(dragTrigger);
        adapter.addScrollableHeader(overscrollItem);
        adapter.setDisplayHeadersAtStartUp(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Requests a page of market info for tab 0. refresh true replaces all rows; false appends a
     * page after the rows already shown. The other three load methods follow the same steps and
     * differ only in item type, id field and URL.
     */
    private void loadMarketInfo(boolean refresh) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // Offline, no request is sent; endOfflineLoad closes whichever refresh or load-more
        // started this call.
        if (NetworkUtil.isNetworkAvailable(app)) {
            // A refresh excludes nothing ("0"). A load-more excludes the ids already shown, joined
            // with commas, so the server returns only new rows; for example, ids 5 and 9 give
            // "5,9".
            String excludeIds = "0";
            if (!refresh) {
                String ids = "";
                for (FlexibleItem item : adapter.getCurrentItems()) {
                    if (item instanceof MarketInfoItem) {
                        ids += (((MarketInfoItem) item).info.getIntValue("id") + ",");
                    }
                }
                // Drops the trailing comma; with no matching rows it falls back to "0".
                excludeIds = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
            }

            // onPostExecute runs on the UI thread, so handleResponse can touch the adapter and
            // views directly.
            HttpTask httpTask = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    // A null activity means the fragment was detached while the request ran, so
                    // the response is ignored.
                    if (getActivity() != null) {
                        // Reads back the refresh flag that the request stored under "flag" in its
                        // headers Bundle. Each response therefore knows whether it was a refresh
                        // or a load-more.
                        boolean refresh = response.headers.getBoolean("flag");
                        // Results are dropped if the user switched tabs meanwhile; otherwise rows
                        // of another type would enter the list.
                        if (tabIndex == 0) {
                            final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                            // An empty body, or a JSON array with no elements, yields an empty
                            // list. That ends the load with no new rows.
                            if (response.body != null && response.body.length() > 0) {
                                JSONArray ja = JSON.parseArray(response.body);
                                if (ja != null && ja.size() > 0) {
                                    for (int i = 0; i < ja.size(); i++) {
                                        JSONObject o = ja.getJSONObject(i);
                                        items.add(new MarketInfoItem(o));
                                    }
                                }
                            }

                            // On refresh, ends the bounce on the layout manager and updates the
                            // header state. After 300 ms it replaces the whole data set and
                            // recomputes the bounds for the new row count.
                            if (refresh) {
                                ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                                overscrollItem.updateState(4, 0);
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateBounceRange();
                                    }
                                }, 300);
                            } else {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.onLoadMoreComplete(items);
                                        if (items != null && items.size() > 0) {
                                            updateBounceRange();
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };
            // With no stored token, an empty string is sent as device_token.
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
            String url = app.getApiBaseUrl() + "api/MarketInfo/GetMarketInfoAction";
            HashMap<String, String> params = new HashMap<>();
            // If any value here throws, for example when app.member is null, the exception is
            // printed. The request is still sent with whatever parameters were already put.
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("action", Integer.toString(actionType));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceTokenString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle headers = new Bundle();
            headers.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            // Runs on the thread pool instead of AsyncTask's default serial executor, so this
            // request does not wait behind other AsyncTasks.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            endOfflineLoad(refresh);
        }
    }

    /**
     * Requests a page of trade leads for tab 1, using the same steps as loadMarketInfo; ids come
     * from each TradeleadItem's json.
     */
    private void loadTradeleads(boolean refresh) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "0";
            if (!refresh) {
                String ids = "";
                for (FlexibleItem item : adapter.getCurrentItems()) {
                    if (item instanceof TradeleadItem) {
                        ids += (((TradeleadItem) item).json.getIntValue("id") + ",");
                    }
                }
                excludeIds = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
            }

            HttpTask httpTask = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        boolean refresh = response.headers.getBoolean("flag");
                        // Trade lead results only apply while tab 1 is still selected.
                        if (tabIndex == 1) {
                            final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                            if (response.body != null && response.body.length() > 0) {
                                JSONArray ja = JSON.parseArray(response.body);
                                if (ja != null && ja.size() > 0) {
                                    for (int i = 0; i < ja.size(); i++) {
                                        JSONObject o = ja.getJSONObject(i);
                                        items.add(new TradeleadItem(o));
                                    }
                                }
                            }

                            if (refresh) {
                                ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                                overscrollItem.updateState(4, 0);
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateBounceRange();
                                    }
                                }, 300);
                            } else {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.onLoadMoreComplete(items);
                                        if (items != null && items.size() > 0) {
                                            updateBounceRange();
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
            String url = app.getApiBaseUrl() + "api/Tradelead/GetTradeleadAction";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("action", Integer.toString(actionType));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceTokenString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle headers = new Bundle();
            headers.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            endOfflineLoad(refresh);
        }
    }

    /**
     * Requests a page of sale products for tab 2, using the same steps as loadMarketInfo; ids come
     * from each MyProductItem's product.
     */
    private void loadSaleProducts(boolean refresh) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "0";
            if (!refresh) {
                String ids = "";
                for (FlexibleItem item : adapter.getCurrentItems()) {
                    if (item instanceof MyProductItem) {
                        ids += (((MyProductItem) item).product.getIntValue("id") + ",");
                    }
                }
                excludeIds = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
            }

            HttpTask httpTask = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        boolean refresh = response.headers.getBoolean("flag");
                        // Product results only apply while tab 2 is still selected.
                        if (tabIndex == 2) {
                            final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                            if (response.body != null && response.body.length() > 0) {
                                JSONArray ja = JSON.parseArray(response.body);
                                if (ja != null && ja.size() > 0) {
                                    for (int i = 0; i < ja.size(); i++) {
                                        JSONObject o = ja.getJSONObject(i);
                                        items.add(new MyProductItem(o));
                                    }
                                }
                            }

                            if (refresh) {
                                ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                                overscrollItem.updateState(4, 0);
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateBounceRange();
                                    }
                                }, 300);
                            } else {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.onLoadMoreComplete(items);
                                        if (items != null && items.size() > 0) {
                                            updateBounceRange();
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
            String url = app.getApiBaseUrl() + "api/SaleProduct/GetSaleProductAction";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("action", Integer.toString(actionType));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceTokenString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle headers = new Bundle();
            headers.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            endOfflineLoad(refresh);
        }
    }

    /**
     * Requests a page of shops for tab 3, using the same steps as loadMarketInfo; ids come from
     * each ShopItem's data.
     */
    private void loadShops(boolean refresh) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "0";
            if (!refresh) {
                String ids = "";
                for (FlexibleItem item : adapter.getCurrentItems()) {
                    if (item instanceof ShopItem) {
                        ids += (((ShopItem) item).data.getIntValue("id") + ",");
                    }
                }
                excludeIds = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
            }

            HttpTask httpTask = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        boolean refresh = response.headers.getBoolean("flag");
                        // Shop results only apply while tab 3 is still selected.
                        if (tabIndex == 3) {
                            final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                            if (response.body != null && response.body.length() > 0) {
                                JSONArray ja = JSON.parseArray(response.body);
                                if (ja != null && ja.size() > 0) {
                                    for (int i = 0; i < ja.size(); i++) {
                                        JSONObject o = ja.getJSONObject(i);
                                        items.add(new ShopItem(o));
                                    }
                                }
                            }

                            if (refresh) {
                                ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                                overscrollItem.updateState(4, 0);
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateBounceRange();
                                    }
                                }, 300);
                            } else {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.onLoadMoreComplete(items);
                                        if (items != null && items.size() > 0) {
                                            updateBounceRange();
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
            String url = app.getApiBaseUrl() + "api/Shop/GetShopAction";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("action", Integer.toString(actionType));
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceTokenString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle headers = new Bundle();
            headers.putBoolean("flag", refresh);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            endOfflineLoad(refresh);
        }
    }

    /**
     * Ends the refresh or load-more that asked for a load when no request can be sent. The rows
     * are unchanged, so the range stays.
     */
    private void endOfflineLoad(boolean refresh) {
        if (refresh) {
            overscrollItem.endRefresh(recyclerView);
        } else {
            // Passes an empty list, the same as an empty page from the server.
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
        }
    }

    /**
     * Changes only the header styling and the indicator, then updates tabIndex; it does not load
     * anything, so callers follow it with a refresh load. The old tab button goes back to
     * translucent white at 15 sp, and the new one becomes white at 16 sp.
     */
    public void selectTab(int index) {
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl_header);
        switch (tabIndex) {
            case 0:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_market);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            }
            case 1:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_tradelead);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            }
            case 2:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_product);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            }
            case 3:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_shop);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            }
        }

        // Slides the indicator from the old tab's position to the new one over 200 ms. Position is
        // 4 dp plus 48 dp per tab; at density 2, tab 0 is 8 px and tab 3 is 8 + 288 = 296 px.
        ObjectAnimator animator = ObjectAnimator.ofFloat(getView().findViewById(R.id.short_spliter), "translationX",
                new float[] {
                        (float)(DisplayUtils.dpToPx(getActivity(), 4.0F) + tabIndex * DisplayUtils.dpToPx(getActivity(), 48.0F)),
                        (float)(DisplayUtils.dpToPx(getActivity(), 4.0F) + index * DisplayUtils.dpToPx(getActivity(), 48.0F))});
        animator.setDuration(200);
        animator.start();

        // Updated before callers start the load, so the new tab's response passes the tab check in
        // its handler.
        this.tabIndex = index;
        switch (index) {
            case 0:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_market);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            }
            case 1:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_tradelead);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            }
            case 2:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_product);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            }
            case 3:
            {
                Button btn = (Button) rl.findViewById(R.id.btn_shop);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            }
        }
    }

    // Recomputes the scrollable range of the layout manager from the estimated content height
    private void updateBounceRange() {
        // Called from Runnables posted with a delay, which can run after the fragment is detached;
        // in that case nothing is done.
        if (getActivity() != null) {
            int dragTrigger = DisplayUtils.dpToPx(getActivity(), 60.0F);
            // Estimated content height starts at the 60 dp header plus a further 40 dp.
            int contentHeight = dragTrigger + DisplayUtils.dpToPx(getActivity(), 40.0F);

            // Leaves out the header and the last item; for example, 22 adapter items give 20 rows.
            int count = adapter.getItemCount() - 2;
            if (tabIndex == 0 || tabIndex == 1) {
                int rowHeight = DisplayUtils.dpToPx(getActivity(), 90.0F) + 1;
                // At density 2 with 20 rows: 120 + 80 + 181 × 20 = 3820 px.
                contentHeight += rowHeight * count;
            } else if (tabIndex == 2) {
                int itemWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 64.0F)) / 3;
                int rowHeight = DisplayUtils.dpToPx(getActivity(), 120.0F) + itemWidth + 1;
                contentHeight += rowHeight * count;
            } else {
                // Shop heights are summed row by row, from position 1 up to the item before last,
                // so the first and last items are skipped.
                for (int i = 1; i < adapter.getItemCount() - 1; i++) {
                    FlexibleItem item = adapter.getItem(i);
                    if (item instanceof ShopItem) {
                        contentHeight += DisplayUtils.dpToPx(getActivity(), 66.0F) + ((ShopItem) item).getItemHeight(getActivity()) + 1;
                    }
                }
            }

            final int height = recyclerView.getHeight();
            final BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
            // In the one bounce state checked here, the top bound is 0 instead of dragTrigger.
            // Otherwise the top bound stays at dragTrigger, and the bottom bound is never less
            // than it. With 3820 px of content in a 1600 px view, the bottom is 2220; a short list
            // with 500 px of content gives max(120, −1100) = 120.
            if (layoutManager.getBounceState(2) == 3) {
                layoutManager.setBounds(0, 0, 0, Math.max(0, contentHeight - height));
            } else {
                layoutManager.setBounds(0, dragTrigger, 0, Math.max(dragTrigger, contentHeight - height));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back asks the navigation fragment to pop; if there is none, nothing happens.
        if (v.getId() == R.id.btn_back) {
            NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager()
                    .findFragmentById(R.id.navigation_fragment);
            if (fragment != null) {
                fragment.popBack(true);
            }
        } else if (v.getId() == R.id.btn_market) {
            // Clicking the tab already shown is ignored; otherwise the tab is selected first and
            // then refreshed.
            if (tabIndex != 0) {
                selectTab(0);
                loadMarketInfo(true);
            }
        } else if (v.getId() == R.id.btn_tradelead) {
            if (tabIndex != 1) {
                selectTab(1);
                loadTradeleads(true);
            }
        } else if (v.getId() == R.id.btn_product) {
            if (tabIndex != 2) {
                selectTab(2);
                loadSaleProducts(true);
            }
        } else if (v.getId() == R.id.btn_shop) {
            if (tabIndex != 3) {
                selectTab(3);
                loadShops(true);
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (tabIndex == 0) {
            loadMarketInfo(false);
        } else if (tabIndex == 1) {
            loadTradeleads(false);
        } else if (tabIndex == 2) {
            loadSaleProducts(false);
        } else {
            loadShops(false);
        }
    }

    @Override
    public void onIndexChanged(int type, int index, int offset) {
        // Bounce index 3 starts a refresh of the active tab, where again any value other than 0 to
        // 2 means shops. Events of type 2 are forwarded to the header row so it can show the pull
        // state.
        if (index == 3) {
            if (tabIndex == 0) {
                loadMarketInfo(true);
            } else if (tabIndex == 1) {
                loadTradeleads(true);
            } else if (tabIndex == 2) {
                loadSaleProducts(true);
            } else {
                loadShops(true);
            }
        }
        if (type == 2) {
            overscrollItem.updateState(index, offset);
        }
    }
}
