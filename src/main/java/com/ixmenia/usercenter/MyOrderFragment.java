/*
 * Shows the member's orders as a pull-to-refresh, endlessly loading list in which every order from
 * the server becomes three rows: an OrderHeaderItem, a MarketInfoOrderItem and an OrderFooterItem.
 * After onCreateView inflates the layout, onActivityCreated runs initViews, which wires the
 * adapter, a refresh header at position 0 and a BounceLinearLayoutManager. That layout manager's
 * scroll offset and scroll bounds are both computed by summing fixed or measured row heights
 * rather than by reading laid-out views. A pull past the header reaches onIndexChanged and the end
 * of the list reaches onLoadMore; both call loadOrders, which posts a request and, 500 ms after
 * the reply, replaces or appends rows and calls updateScrollRange.
 */
package com.ixmenia.usercenter;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.ixmenia.marketinfo.MarketInfoOrderItem;
import com.ixmenia.marketinfo.OrderFooterItem;
import com.ixmenia.marketinfo.OrderHeaderItem;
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
import java.util.Map;

/**
 * This fragment is the back button's click listener, the adapter's load-more listener and the
 * bounce callback that reports pull state changes.
 */
public class MyOrderFragment extends Fragment implements View.OnClickListener,
        FlexibleAdapter.FlexibleAdapterListener, IndexListener {
    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Built with the same 60 dp threshold as the top bound; its state is set from onIndexChanged
     * and again when a refresh reply arrives.
     */
    public OverscrollToRefreshItem overscrollRefreshItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs getView(), which is available here because onCreateView has already
        // returned when onActivityCreated runs.
        initViews();
    }

    private void initViews() {
        // 填充状态栏
        RelativeLayout header = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // On KitKat and later the header grows by the status bar height, so its contents sit below
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams headerParams = header.getLayoutParams();
            headerParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(headerParams);
        }
        Button btnBack = (Button) header.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // The adapter starts with a null list; rows arrive only from loadOrders, through
        // updateDataSet or onLoadMoreComplete.
        List<FlexibleItem> items = null;
        adapter = new FlexibleAdapter<>(items);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true); //Size of RV will not change

        adapter.setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true);

        // The 60 dp value is recomputed in the offset provider, the layout listener and
        // updateScrollRange as well, so all four places must change together.
        int threshold = DisplayUtils.dpToPx(getActivity(), 60);
        // 分割线
        final DividerBuilder footerItemDecoration = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.marketinfo_order_footer_item,
                        0, 0, 0, DisplayUtils.dpToPx(getActivity(), 10))
                .withEdge(true);
        // Only rows using the order footer layout are decorated, with 10 dp as the last of the
        // four offsets.
        recyclerView.addItemDecoration(footerItemDecoration);

        // Use BounceLinearLayoutManager.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // The pull states this callback reports, for the distances given here with threshold
        // second, arrive in onIndexChanged.
        layoutManager.setBounceCallback(this, 0, threshold, 0, 0);
        // Reports how far the content has scrolled. The value is built from row types because rows
        // that have scrolled off screen have no view to measure, and Integer.MIN_VALUE is returned
        // whenever it can't be computed.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // No horizontal offset is tracked, so this axis always reports the sentinel.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // With no rows, a detached fragment (dpToPx needs the activity) or no view for the
                // first visible position, there is nothing to derive the offset from.
                if (layoutManager.getItemCount() <= 0) {
                    return Integer.MIN_VALUE;
                }
                if (null == getActivity()) {
                    return Integer.MIN_VALUE;
                }

                View itemView = null;
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (-1 != firstVisibleItem) {
                    itemView = layoutManager.findViewByPosition(firstVisibleItem);
                }
                if (null == itemView) {
                    return Integer.MIN_VALUE;
                }
                // 头部的偏移
                int itemTop = layoutManager.getDecoratedTop(itemView);
                int headerOffset = DisplayUtils.dpToPx(getActivity(), 60);

                // When the refresh header is itself the first visible row, the offset is just how
                // far its top has moved above 0.
                if (firstVisibleItem == 0) {
                    return -itemTop;
                } // 未到头部
                else {
                    // Position 0 counts as a full 60 dp, plus the hidden part of the first visible
                    // row and every row in between. Example, with dpToPx giving 120 for 60 and 80
                    // for 40: first visible position 3 with its top at -30, a header at 1 and an
                    // order item measuring 300 at 2 give 120 + 30 + 80 + 300 = 530.
                    int offset = headerOffset - itemTop;

                    for (int index = 1; index < firstVisibleItem; ++index) {
                        if (adapter.getItem(index) instanceof OrderHeaderItem) {
                            offset += DisplayUtils.dpToPx(getActivity(), 40);
                        } else if (adapter.getItem(index) instanceof OrderFooterItem) {
                            OrderFooterItem footer = (OrderFooterItem)adapter.getItem(index);
                            // A footer is 50 dp when order_status is above 1 and 100 dp otherwise,
                            // including a missing status, which fastjson reads as 0;
                            // updateScrollRange uses the same rule.
                            int nOrderStatus = footer.orderData.getIntValue("order_status");

                            if (nOrderStatus > 1) {
                                offset += DisplayUtils.dpToPx(getActivity(), 50);
                            } else {
                                offset += DisplayUtils.dpToPx(getActivity(), 100);
                            }
                        } else if (adapter.getItem(index) instanceof MarketInfoOrderItem) {
                            MarketInfoOrderItem orderItem = (MarketInfoOrderItem)adapter.getItem(index);
                            offset += orderItem.measureHeight(getActivity());
                        }
                    }
                    return offset;
                }
            }
        });

        // 延迟初始化，确定Layout渲染完成之后才能实现
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run only once; updateScrollRange needs
                // recyclerView.getHeight(), which is 0 before the first layout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateScrollRange();
                int threshold = DisplayUtils.dpToPx(getActivity(), 60);
                // Scrolling down by the header height hides the refresh header, matching the top
                // bound of threshold that updateScrollRange has just set.
                recyclerView.scrollBy(0, threshold);
            }
        });

        // 刷新头部
        overscrollRefreshItem = new OverscrollToRefreshItem(threshold);
        // As a scrollable header this row takes position 0, which the offset code treats specially
        // and the range and id loops skip.
        adapter.addScrollableHeader(overscrollRefreshItem);

        // The page size of 20 is also sent as request_count, and LoadMoreItem is shown while
        // onLoadMore runs; loading happens at the bottom only.
        adapter.setEndlessScrollEnabled(true)     //Enable Endless Scroll
                .setEndlessPageSize(20)   //Endless Scroll: limit 每页请求数量
                .setEndlessScrollListener(this, new LoadMoreItem())    //Endless Scroll: Trigger LoadMore
                .setTopEndless(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                // Leaves this screen through the root NavigationFragment; if that fragment isn't
                // found, the click does nothing.
                NavigationFragment rootFragment = (NavigationFragment) getActivity().getFragmentManager().
                        findFragmentById(R.id.navigation_fragment);
                if (null != rootFragment) {
                    rootFragment.popBack(true);
                }
                break;
            }
        }
    }

    /**
     * Recomputes the bounce bounds from the same row heights the offset provider uses, so it must
     * run after the first layout and after every change to the rows.
     */
    private void updateScrollRange() {
        // Base on adapter get total scroll length
        if (null == getActivity()) {
            return;
        }
        int threshold = DisplayUtils.dpToPx(getActivity(), 60);
        int orderTitleHeight = DisplayUtils.dpToPx(getActivity(), 40);
        // The range starts at 60 dp plus 40 dp and adds every row between position 0 and the last
        // position; with two rows or fewer only this base length counts.
        int rangeLength = threshold + orderTitleHeight;

        if (adapter.getCurrentItems().size() > 2) {
            for (int index = 1; index < adapter.getItemCount() - 1; ++index) {
                if (adapter.getItem(index) instanceof OrderHeaderItem) {
                    rangeLength += DisplayUtils.dpToPx(getActivity(), 40);
                } else if (adapter.getItem(index) instanceof OrderFooterItem) {
                    OrderFooterItem footer = (OrderFooterItem)adapter.getItem(index);
                    int nOrderStatus = footer.orderData.getIntValue("order_status");

                    if (nOrderStatus > 1) {
                        rangeLength += DisplayUtils.dpToPx(getActivity(), 50);
                    } else {
                        rangeLength += DisplayUtils.dpToPx(getActivity(), 100);
                    }
                } else if (adapter.getItem(index) instanceof MarketInfoOrderItem) {
                    MarketInfoOrderItem orderItem = (MarketInfoOrderItem)adapter.getItem(index);
                    rangeLength += orderItem.measureHeight(getActivity());
                }
            }
        }

        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // Group 2 here is the same value that onIndexChanged checks and that releaseBounce takes.
        int state = layoutManager.getBounceState(2);
        // While refreshing the header stays reachable, so the top bound is 0
        if (3 == state) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, rangeLength - recyclerView.getHeight()));
        } else {
            // Outside state 3 the top bound is threshold, which keeps the header hidden, and the
            // bottom bound never drops below it. Example with threshold 120 and a view 800 high: a
            // range of 1000 gives bounds 120 to 200, and a range of 600 gives 120 to 120, so the
            // list can't scroll.
            layoutManager.setBounds(0, threshold, 0, Math.max(threshold, rangeLength - recyclerView.getHeight()));
        }
    }

    @Override
    public void onIndexChanged(int group, int state, int position) {
        // State 3 starts a full reload, and every state in group 2 is also passed to the header's
        // updateState.
        if (3 == state) {
            loadOrders(true);
        }

        if (2 == group) {
            overscrollRefreshItem.updateState(state, position);
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more always appends, excluding the ids already in the list.
        loadOrders(false);
    }

    /**
     * isTop chooses a full reload, which replaces all rows, or a load-more, which appends them.
     */
    private void loadOrders(final Boolean isTop) {
        MyApplication globalData = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIDs = "";
            if (isTop) {
                excludeIDs = "0";
            } else {
                // id从1到size-2
                for (int index = 1; index < adapter.getItemCount() - 1; ++index) {
                    if (adapter.getItem(index) instanceof MarketInfoOrderItem) {
                        MarketInfoOrderItem orderItem = (MarketInfoOrderItem)adapter.getItem(index);
                        excludeIDs += String.format("%d,", orderItem.info.getIntValue("id"));
                    }
                }
                if (excludeIDs.length() > 0) {
                    excludeIDs = excludeIDs.substring(0, excludeIDs.length()-1);
                } else {
                    excludeIDs = "0";
                }
            }

            // Without a stored token, an empty device_token is sent.
            DeviceToken currentToken = DeviceToken.load();
            String deviceToken = "";
            if (null != currentToken) {
                deviceToken = currentToken.deviceToken;
            }

            final HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse httpResponse) {
                // A reply that arrives after the fragment is detached is dropped.
                if (null != getActivity()) {
                    final List<FlexibleItem> items = new ArrayList<>();

                    // This local isTop shadows the parameter; it is read from the response under
                    // "flag", the key the request extras carry.
                    Boolean isTop = httpResponse.headers.getBoolean("flag");
                    // A missing or empty body, or an empty array, leaves items empty, so a full
                    // reload clears the list and a load-more appends nothing.
                    if (null != httpResponse.body && httpResponse.body.length() > 0) {
                        JSONArray orderArray = JSON.parseArray(httpResponse.body);
                        if (null != orderArray && orderArray.size() > 0) {
                            for (int index = 0; index < orderArray.size(); ++index) {
                                JSONObject orderDetail = orderArray.getJSONObject(index);
                                // Each order becomes three rows, in header, detail, footer order;
                                // the height sums rely on these row types.
                                items.add(new OrderHeaderItem(orderDetail));
                                items.add(new MarketInfoOrderItem(orderDetail));
                                items.add(new OrderFooterItem(orderDetail));
                            }
                        }
                    }

                    if (isTop) {
                        // 修正状态
                        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
                        // The held pull is released and the header is set to state 4 before the
                        // rows are swapped.
                        layoutManager.releaseBounce(2);
                        overscrollRefreshItem.updateState(4, 0);

                        // Rows are replaced 500 ms later, and the range is recomputed only once
                        // the new rows are in the adapter.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateScrollRange();
                            }
                        }, 500);
                    } else {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Appends the new rows, even when there are none, and then
                                // recomputes the bounds.
                                adapter.onLoadMoreComplete(items);
                                updateScrollRange();
                            }
                        }, 500);
                    }
                }
                }
            };

            String serverURL = String.format("%sapi/Order/GetInfoOrders", globalData.getApiBaseUrl());

            Map<String,String> paramList = new HashMap<>();
            try {
                paramList.put("member_id", Long.toString(globalData.member.memberId));
                // request_count follows the adapter's page size of 20, and device_type is always
                // sent as "1".
                paramList.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                paramList.put("exclude_ids", excludeIDs);
                paramList.put("device_type", "1");
                paramList.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 请求数据值
            Bundle extras = new Bundle();
            extras.putBoolean("flag", isTop);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(serverURL, paramList, extras)
                    .setUserAgent(DeviceInfo.describeDevice());
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if (isTop) {
            // Called from onIndexChanged while the pull is still being settled, so the release
            // waits until that has ended. The rows are unchanged, so the range stays.
            overscrollRefreshItem.endRefresh(recyclerView);
        } else {
            // A load-more made while offline completes at once with no rows, and the range is then
            // recomputed.
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            updateScrollRange();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without being attached, because the fragment manager adds it to
        // container itself.
        return inflater.inflate(R.layout.uc_my_order, container, false);
    }
}
