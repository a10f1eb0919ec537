/*
 * Shows a member's rates as a pull-to-refresh, endlessly loading list under a shop header, fetched
 * page by page from the GetMemberRates API. onActivityCreated runs initViews, which reads the
 * member from the arguments and builds the adapter, the bouncing layout manager with its offset
 * provider, and a scroll listener that fades the top bar in. A bounce reaching state 3 calls
 * onIndexChanged and so loadRates(true), which replaces the rate rows; the adapter's endless
 * scroll calls onLoadMore and so loadRates(false), which appends them. After each change
 * updateHeaderOffset recomputes the scroll bounds from the same row heights the offset provider
 * uses.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.saleproduct.MyProductRateItem;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, adapter and bounce-index listener, so the layout manager and adapter
 * reach loadRates only through onIndexChanged and onLoadMore.
 */
public class ShopHonourFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {
    public OverscrollToRefreshItem refreshItem;
    public FlexibleAdapter<FlexibleItem> adapter;

    /**
     * Set only in initViews from the "member" argument; loadRates sends its memberId, so it relies
     * on initViews having found a non-null member.
     */
    public CompanyProfile member = null;

    private RelativeLayout header = null;
    private RecyclerView recyclerView;

    /**
     * With flag true it fetches a fresh first page; with flag false it fetches the next page,
     * excluding rates already shown. Without a network it ends the refresh or completes the load
     * with no items, so neither the refresh row nor the load-more row stays stuck.
     */
    private void loadRates(boolean flag) {
        Activity activity = getActivity();
        MyApplication application = (MyApplication) activity.getApplicationContext();

        boolean isAvailable = NetworkUtil.isNetworkAvailable(activity);

        if (isAvailable) {
            String excludeIds = "";

            // A refresh excludes nothing, so "0" is sent, which is also what an empty exclusion
            // list falls back to.
            if (flag) {
                excludeIds = "0";
            } else {
                // Rate rows start at position 2, and the last position is skipped because it is
                // not a rate row; the cast assumes every row in between is a MyProductRateItem.
                for (int i = 2;i<adapter.getItemCount() - 1;i ++) {
                    excludeIds += String.format("%d,", ((MyProductRateItem)adapter.getItem(i)).rateData.getIntValue("id"));
                }
                // Drops the trailing comma, for example ids 5 and 9 give "5,9," and then "5,9".
                if (excludeIds.length() > 0) {
                    excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                } else {
                    excludeIds = "0";
                }
            }

            DeviceToken deviceToken = DeviceToken.load();
            String dt = "";
            if (deviceToken != null) {
                dt = deviceToken.deviceToken;
            }

            HttpTask task = new HttpTask() {
                protected void onResponse(HttpTask.HttpResponse resp) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        final List items = new ArrayList();

                        // The flag is read back from the response bundle rather than the enclosing
                        // parameter; the request's extras carry it there, so each response knows
                        // whether it answers a refresh or a load-more.
                        Bundle extras = resp.headers;
                        boolean flag = extras.getBoolean("flag");
                        // An empty or missing body leaves items empty, so a refresh then clears
                        // the old rows and a load-more completes with nothing.
                        if (resp.body != null && resp.body.length() > 0) {
                            JSONArray rates = JSON.parseArray(resp.body);
                            if (rates != null && rates.size() > 0) {
                                for (int i = 0;i<rates.size();i++) {
                                    JSONObject rateData = rates.getJSONObject(i);
                                    items.add(new MyProductRateItem(rateData));
                                }
                            }
                        }

                        // Releases the bounce held at index 2, the same index whose state 3
                        // started the refresh, and moves the refresh row on to state 4.
                        if (flag) {
                            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
                            layoutManager.releaseBounce(2);

                            refreshItem.updateState(4, 0);

                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Keeps positions 0 and 1 and the last row, removing every
                                    // rate row in between before inserting the new page at
                                    // position 2.
                                    if (adapter.getItemCount() > 3) {
                                        adapter.removeRange(2, adapter.getItemCount() - 3);
                                    }

                                    adapter.addItems(2, items);
                                    // Runs after the rows change, because the bounds are summed
                                    // from the rows now in the adapter.
                                    updateHeaderOffset();
                                }
                            }, 500);
                        } else {
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Offsets are only recomputed when rows were added, since an
                                    // empty page leaves the content height unchanged.
                                    adapter.onLoadMoreComplete(items);

                                    if (items != null && items.size() > 0) {
                                        updateHeaderOffset();
                                    }
                                }
                            }, 500);
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    onResponse(result);
                }
            };

            String url = application.getApiBaseUrl() + "api/SaleProduct/GetMemberRates";

            HashMap<String, String> parameters = new HashMap<String, String>();
            try {
                parameters.put("member_id", Long.toString(member.memberId));
                parameters.put("action", "1");
                parameters.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                parameters.put("exclude_ids", excludeIds);
                parameters.put("device_type", "1");
                parameters.put("device_token", dt);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle extras = new Bundle();
            // Travels with the request so the response handler can tell a refresh from a
            // load-more.
            extras.putBoolean("flag", flag);

            HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, parameters, extras)
                    .setUserAgent(DeviceInfo.describeDevice());

            // Runs on the shared thread pool, so several requests can be in flight at once, for
            // example a refresh and a load-more.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } else if (flag) {
            // Posted, as a response would be: the refresh starts inside the layout manager's
            // callback, which shifts the held bound only after it returns.
            refreshItem.endRefresh(recyclerView);
        } else {
            // Completing with an empty list tells the adapter this load produced nothing.
            adapter.onLoadMoreComplete(new ArrayList());
        }
    }

    private void initViews() {
        Bundle arguments = getArguments();
        member = (CompanyProfile)arguments.getSerializable("member");
        // Without a member nothing can be requested, so the activity is closed and no views are
        // wired up.
        if (member == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            FrameLayout backButton = (FrameLayout) getView().findViewById(R.id.fl_back);
            backButton.setOnClickListener(this);
            backButton.setBackground(DrawableUtils.createRipple(
                    Color.parseColor("#CC303F9F"),
                    ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark_light),
                    DisplayUtils.dpToPx(getActivity(), 15.0f)));

            header = (RelativeLayout)getView().findViewById(R.id.rl_header);

            // On API 19 and up the header grows by the status bar height.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                ViewGroup.LayoutParams params = header.getLayoutParams();
                params.height += DisplayUtils.getStatusBarHeight(getActivity());
                header.setLayoutParams(params);
            }

            recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            adapter = new FlexibleAdapter<FlexibleItem>(createHeaderItems());
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);

            adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

            DividerBuilder builder = new DividerBuilder(getActivity())
                    .addItemViewType(R.layout.saleproduct_received_rate_item, 0, 1, 0, 0)
                    .withEdge(false);

            recyclerView.addItemDecoration(builder);
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            // 60dp is both the refresh trigger distance and the height the offset provider gives
            // position 0.
            final int threshold = DisplayUtils.dpToPx(getActivity(), 60.0f);

            final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
            layoutManager.setBounceCallback(this, 0, threshold, 0, 0);
            layoutManager.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    // MIN_VALUE is also what getVerticalOffset returns when it cannot measure, so
                    // horizontal offset is always reported as unknown.
                    return Integer.MIN_VALUE;
                }

                @Override
                public int getVerticalOffset() {
                    // Rebuilds the absolute vertical offset from the first visible row: the
                    // heights of all rows above it minus its top. Stays MIN_VALUE when the list is
                    // empty or that row has no view.
                    int overOffsetY = Integer.MIN_VALUE;
                    if (layoutManager.getItemCount() > 0) {
                        View firstVisibleChild = null;
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                            firstVisibleChild = layoutManager.findViewByPosition(firstVisiblePosition);
                        }

                        if (firstVisibleChild != null) {
                            int firstVisibleTop = layoutManager.getDecoratedTop(firstVisibleChild);
                            int headerHeight = DisplayUtils.dpToPx(getActivity(), 60.0f);

                            if (firstVisiblePosition == 0) {
                                // Position 0 starts at offset 0, so the offset is just how far its
                                // top sits above the list.
                                overOffsetY = - firstVisibleTop;
                            } else if (firstVisiblePosition == 1) {
                                overOffsetY = headerHeight - firstVisibleTop;
                            } else {
                                // Position 1 is taken as width*180/375 plus 198dp tall; on a
                                // 1080px-wide screen at density 3 that is 518.4 + 594, truncated
                                // to 1112px, after the 180px of position 0. Each rate row above
                                // the first visible one then adds its content height.
                                overOffsetY = headerHeight + ((int)((float)getActivity().getResources().getDisplayMetrics().widthPixels * 180.0f / 375.0f + DisplayUtils.dpToPx(getActivity(), 198.0f))) - firstVisibleTop;
                                for (int i = 2;i<firstVisiblePosition;i++) {
                                    if (adapter.getItem(i) instanceof MyProductRateItem)
                                        overOffsetY += ((MyProductRateItem)adapter.getItem(i)).getContentHeight(getActivity());
                                }
                            }
                        }
                    }

                    return overOffsetY;
                }
            });

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the bounds and initial scroll happen only once, on the
                    // first layout.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    updateHeaderOffset();

                    int scrollHeight = DisplayUtils.dpToPx(getActivity(), 60.0f);

                    // Scrolls past the 60dp refresh row so the list opens with it hidden.
                    recyclerView.scrollBy(0, scrollHeight);
                }
            });

            /* Fades the header background in as the list scrolls past the top image */
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Rounds the top image height to whole pixels, for example 518.4 + 0.5
                        // truncates to 518.
                        float imageHeight = (int) ((float) activity.getResources().getDisplayMetrics().widthPixels * 180.0f / 375.0f + 0.5f);
                        float headerHeight = header.getHeight();

                        int threshold = DisplayUtils.dpToPx(getActivity(), 60.0f);
                        // Subtracting the threshold removes the refresh row, so the offset counts
                        // from the top of the header image.
                        int offsetY = ((BounceHost) recyclerView.getLayoutManager()).getOffsetY() - threshold;

                        // The bar is transparent until the image bottom reaches its lower edge and
                        // opaque once the image has scrolled past; between, alpha rises linearly.
                        // With image 518, bar 200 and offset 418, factor is 0.5 and alpha 128.
                        if (offsetY < imageHeight - headerHeight) {
                            header.setBackgroundColor(Color.argb(0, 48, 63, 159));
                        } else if (offsetY > imageHeight) {
                            header.setBackgroundColor(Color.argb(255, 48, 63, 159));
                        } else {
                            float factor = (offsetY - imageHeight + headerHeight) / headerHeight;
                            int a = (int) (255.0f * factor + 0.5f);
                            header.setBackgroundColor(Color.argb(a, 48, 63, 159));
                        }
                    }
                }
            });

            // Added as a scrollable header, it takes position 0 ahead of the shop header item.
            refreshItem = new OverscrollToRefreshItem(threshold);
            adapter.addScrollableHeader(refreshItem);

            // Pages of 20 are requested; the same page size is sent as request_count by loadRates.
            adapter.setEndlessScrollEnabled(true)
                    .setEndlessPageSize(20)
                    .setEndlessScrollListener(this, new LoadMoreItem())
                    .setAutoScrollOnExpand(false);
        }
    }

    private List<FlexibleItem> createHeaderItems() {
        List<FlexibleItem> headerItems = new ArrayList<FlexibleItem>();
        headerItems.add(new ShopHonourHeaderItem(this));
        return headerItems;
    }

    /**
     * Sets the scroll range from the summed content height: position 1's height plus 40dp and
     * 60dp, plus each rate row. At density 3 with no rates that is 1112 + 120 + 180 = 1412px.
     */
    private void updateHeaderOffset() {
        int first = DisplayUtils.dpToPx(getActivity(), 60.0f);
        int last = ((int)((float)getResources().getDisplayMetrics().widthPixels * 180.0f / 375.0f + DisplayUtils.dpToPx(getActivity(), 198.0f))) + (DisplayUtils.dpToPx(getActivity(), 40.0f) + first);
        // With three or fewer rows there are no rate rows to add.
        if (adapter.getItemCount() > 3) {
            for (int i = 2;i<adapter.getItemCount() - 1;i++) {
                if (adapter.getItem(i) instanceof MyProductRateItem)
                    last += ((MyProductRateItem)adapter.getItem(i)).getContentHeight(getActivity());
            }
        }

        int maxOffsetY = last;
        int viewHeight = recyclerView.getHeight();

        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();

        // While index 2 is in state 3 the top bound is 0, keeping the refresh row in view;
        // otherwise it is 60dp so the row stays hidden. The bottom bound is clamped so short
        // content never goes below the top bound, for example 1412 content in an 1800px view gives
        // 180 and 180.
        if (layoutManager.getBounceState(2) == 3) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, maxOffsetY - viewHeight));
        } else {
            layoutManager.setBounds(0, first, 0, Math.max(first, maxOffsetY - viewHeight));
        }
    }

    @Override
    public void onIndexChanged(int index, int state, int percents) {
        // State 3 from any index starts a refresh, but only index 2 drives the refresh row's
        // display.
        if (state == 3) {
            loadRates(true);
        }

        if (index == 2) {
            refreshItem.updateState(state, percents);
        }
    }

    @Override
    public void onLoadMore() {
        loadRates(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreateView because initViews looks up views through
        // getView, which is set only once onCreateView has returned.
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_honour, container, false);
    }

    @Override
    public void onClick(View v) {
        // The back button pops the navigation stack only when a navigation fragment is present in
        // the activity.
        NavigationFragment navigation = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        switch (v.getId()) {
            case R.id.fl_back:
                if (navigation != null) {
                    navigation.popBack(true);
                }
                break;
            default:
                break;
        }
    }
}
