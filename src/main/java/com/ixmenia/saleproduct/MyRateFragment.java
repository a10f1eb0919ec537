/*
 * Lists the member's rates in two tabs inside a bouncing RecyclerView with pull-to-refresh and
 * endless paging. tabIndex selects the tab and is sent as the action parameter. initViews wires
 * the adapter, the bounce layout manager, the refresh header and the footer, and both refresh and
 * load-more go through loadRates. loadRates replaces or appends items and then recomputes the
 * scroll bounds. The tab buttons call selectTab, which restyles the buttons and slides the
 * short_spliter view, and then loadRates(true) fetches the new tab. Each request carries the tab
 * it was made for, and its response is discarded if tabIndex has changed since. Offsets and bounds
 * are built by adding up each MyProductRateItem's own content height.
 */
package com.ixmenia.saleproduct;

import android.animation.ObjectAnimator;
import android.app.Fragment;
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
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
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
import com.ixmenia.database.DeviceToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRateFragment extends Fragment
        implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    private static final int TOP = 2;

    /**
     * The selected tab, 0 or 1, starting at 0. It is read by loadRates, by the response check and
     * by selectTab.
     */
    private int tabIndex = 0;

    private RecyclerView recyclerView;
    private RelativeLayout headerLayout;
    /**
     * Holds the refresh header at position 0, then rate rows, then the endless footer.
     */
    public FlexibleAdapter<FlexibleItem> rateAdapter;

    public OverscrollToRefreshItem overscrollItem;


    /**
     * A flag of true replaces the current tab's list, and false appends the next page. Both the
     * flag and the tab index travel in the request headers and come back on the response.
     */
    private void loadRates(final boolean flag) {
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if (flag) {
                excludeIds = "0";
            } else {
                // The loop starts at 0, but the instanceof check still skips the header. The last
                // position, the footer, is left out.
                for (int i = 0; i < rateAdapter.getItemCount() - 1; i++) {
                    if (rateAdapter.getItem(i) instanceof MyProductRateItem)
                        excludeIds += String.format("%d,",
                                ((MyProductRateItem)rateAdapter.getItem(i)).rateData.getIntValue("id"));
                }

                excludeIds = excludeIds.length() > 0 ?
                        excludeIds.substring(0, excludeIds.length() - 1) : "0";
            }

            DeviceToken t = DeviceToken.load();
            String deviceToken = t == null ? "" : t.deviceToken;

            final HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    final List<FlexibleItem> newItems = new ArrayList<>();
                    boolean refresh = false;
                    // The index is read before the activity check below, so a stale tab can be
                    // detected. Example: a request for tab 0 whose response arrives after the user
                    // switched to tab 1 has index 0 and tabIndex 1, so it is dropped.
                    int index = response.headers.getInt("index");
                    if (response.headers.getBoolean("flag"))
                        refresh = true;

                    // drop responses for a tab that is no longer selected
                    if (getActivity() == null || tabIndex != index)
                        return;

                    if (response.body != null && response.body.length() > 0) {
                        JSONArray dataList = JSON.parseArray(response.body);
                        if (dataList != null && dataList.size() > 0) {
                            for (int i = 0; i < dataList.size(); i++) {
                                JSONObject data = dataList.getJSONObject(i);
                                newItems.add(new MyProductRateItem(data));
                            }
                        }
                    }

                    // On a refresh, the bounce is released right away, and the list is swapped 300
                    // ms later on the view's queue.
                    if (refresh) {
                        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(TOP);
                        // refresh released
                        overscrollItem.updateState(4, 0);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rateAdapter.updateDataSet(newItems);
                                updateHeaderOffset();
                            }
                        }, 300);
                    } else {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rateAdapter.onLoadMoreComplete(newItems);
                                // The bounds are recomputed only when the page added rows.
                                if (newItems != null && newItems.size() > 0) {
                                    updateHeaderOffset();
                                }
                            }
                        }, 300);
                    }
                }

                @Override
                protected void onPostExecute(HttpResponse response) {
                    onResponse(response);
                }
            };

            String url = app.getApiBaseUrl() + "api/SaleProduct/GetMemberRates";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                // The selected tab is sent as the action.
                params.put("action", Integer.toString(tabIndex));
                params.put("request_count", Integer.toString(rateAdapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final Bundle headers = new Bundle();
            headers.putBoolean("flag", flag);
            // Records which tab this request belongs to, for the stale-response check.
            headers.putInt("index", tabIndex);

            HttpTask.HttpRequest r = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
        } else {
            // With no network, the pending refresh or load-more is still completed on the view's
            // queue. The load-more branch here leaves the bounds unchanged.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (flag) {
                        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(TOP);
                        // refresh released
                        overscrollItem.updateState(4, 0);
                    } else {
                        rateAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                    }
                }
            });
        }
    }

    private void initViews() {
        headerLayout = (RelativeLayout) this.getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerLayout.setLayoutParams(params);
        }

        Button btn = (Button) headerLayout.findViewById(R.id.btn_back);
        btn.setOnClickListener(this);

        // Both tab buttons share onClick with the back button and are told apart by view id.
        btn = (Button) headerLayout.findViewById(R.id.btn_my_comments);
        btn.setOnClickListener(this);

        btn = (Button) headerLayout.findViewById(R.id.btn_received_comments);
        btn.setOnClickListener(this);

        recyclerView = (RecyclerView) this.getView().findViewById(R.id.recycler_view);


        rateAdapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(rateAdapter);
        recyclerView.setHasFixedSize(true);

        DividerBuilder builder = new DividerBuilder(getActivity()).
                addItemViewType(R.layout.marketinfo_my_comment_item, 0, 1, 0, 0).
                withEdge(false);
        recyclerView.addItemDecoration(builder);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        final int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        // Reports the current vertical scroll offset to the bounce layout manager. Rows have
        // different heights, so the offset is built from each row's own height.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getVerticalOffset() {
                // Integer.MIN_VALUE leaves the offset unchanged
                int result = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    View targetView = null;
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    if (firstPosition != RecyclerView.NO_POSITION)
                        targetView = layoutManager.findViewByPosition(firstPosition);

                    if (targetView != null) {
                        int viewOffset = layoutManager.getDecoratedTop(targetView);
                        int rvOffset = DisplayUtils.dpToPx(getActivity(), 60);

                        // Position 0 is the refresh header, so its negated top is the whole
                        // offset.
                        if (firstPosition == 0) {
                            result = 0 - viewOffset;
                        } else {
                            // Adds the real heights of rows 1 to firstPosition - 1, plus 1 px
                            // each. Example: rvOffset 180, top -50, and rows of 300 and 400 above
                            // position 3 give 180 + 50 + 301 + 401 = 932.
                            result = rvOffset - viewOffset;
                            // The sum is skipped unless getCurrentItems() has more than two
                            // entries.
                            if (rateAdapter.getCurrentItems().size() > 2) {
                                for (int i = 1; i < firstPosition; i++) {
                                    FlexibleItem item = rateAdapter.getItem(i);
                                    if (item instanceof MyProductRateItem) {
                                        int itemHeight = ((MyProductRateItem) item).getContentHeight(getActivity()) + 1;
                                        result += itemHeight;
                                    }
                                }
                            }
                        }
                    }
                }

                return result;
            }

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }
        });

        ViewTreeObserver observer = recyclerView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateHeaderOffset();
                final int rvOffset = DisplayUtils.dpToPx(getActivity(), 60);
                recyclerView.scrollBy(0, rvOffset);
            }
        });

        overscrollItem = new OverscrollToRefreshItem(headerHeight);
        rateAdapter.addScrollableHeader(overscrollItem);
        rateAdapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Sets the scroll range from the header, a 40 dp allowance and the summed row heights. The
     * bottom bound is the content height less the view height, and never less than the top bound.
     */
    private void updateHeaderOffset() {
        if (getActivity() == null)
            return;

        int rvOffset = DisplayUtils.dpToPx(getActivity(), 60);
        int contentBounds = rvOffset + DisplayUtils.dpToPx(getActivity(), 40);
        if (rateAdapter.getCurrentItems().size() > 2) {
        // Adds up each rate row between the header and the footer, plus 1 px for the divider.
        for (int i = 1;i < rateAdapter.getItemCount() - 1; i++) {
            FlexibleItem item = rateAdapter.getItem(i);
                if (item instanceof MyProductRateItem) {
                    int itemHeight = ((MyProductRateItem) item).getContentHeight(getActivity()) + 1;
                    contentBounds += itemHeight;
                }
            }
        }

        int rvHeight = recyclerView.getHeight();
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // state 3: the top bounce keeps the refresh header visible
        if (layoutManager.getBounceState(TOP) == 3)
            layoutManager.setBounds(0, 0, 0, Math.max(0, contentBounds - rvHeight));
        else
            layoutManager.setBounds(0, rvOffset, 0, Math.max(rvOffset, contentBounds - rvHeight));
    }

    /**
     * The order matters. The button of the old tabIndex is reset to the normal colour and 15 sp
     * first, then the spliter slides from the old tab to the new one, and only then is tabIndex
     * changed and the new button set to white at 16 sp. An index other than 0 or 1 styles no
     * button, but the spliter still moves.
     */
    public void selectTab(int index) {
        RelativeLayout header = (RelativeLayout) this.getView().findViewById(R.id.rl_header);

        Button btn = null;

        switch(tabIndex) {
            case 0:
                btn = (Button) header.findViewById(R.id.btn_my_comments);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            case 1:
                btn = (Button) header.findViewById(R.id.btn_received_comments);
                btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            default:
                break;
        }

        // Each tab is 80 dp wide, with a 4 dp start inset. Example: going from tab 0 to tab 1 at
        // density 3 animates translationX from 12 to 252 px.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.getView().findViewById(R.id.short_spliter), "translationX",
                DisplayUtils.dpToPx(getActivity(), 4) + tabIndex * DisplayUtils.dpToPx(getActivity(), 80),
                DisplayUtils.dpToPx(getActivity(), 4) + DisplayUtils.dpToPx(getActivity(), 80) * index);
        animator.setDuration(200);
        animator.start();

        // Must be set before loadRates is called in onClick, because the request sends it as both
        // the action and the index header.
        tabIndex = index;

        switch(tabIndex) {
            case 0:
                btn = (Button) header.findViewById(R.id.btn_my_comments);
                btn.setTextColor(0xFFFFFFFF);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case 1:
                btn = (Button) header.findViewById(R.id.btn_received_comments);
                btn.setTextColor(0xFFFFFFFF);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIndexChanged(int axis, int index, int percent) {
        // index 3: overscrolled far enough to refresh
        if (index == 3) {
            loadRates(true);
        }

        if (axis == TOP)
            overscrollItem.updateState(index, percent);
    }

    @Override
    public void onLoadMore() {
        loadRates(false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.initViews();
    }

    @Override
    public void onClick(View view) {
        getResources().getDisplayMetrics();

        // This lookup runs for every click, but it is only used by the back branch.
        NavigationFragment navigation = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (view.getId() == R.id.btn_back) {
            if (navigation != null)
                navigation.popBack(true);
        } else if (view.getId() == R.id.btn_my_comments) {
            // Tapping the tab that is already selected does nothing, so no duplicate refresh is
            // made.
            if (tabIndex == 0)
                return;

            this.selectTab(0);
            // The old tab's rows stay on screen until this refresh's response replaces them. Any
            // earlier response for the other tab is dropped by the index check.
            this.loadRates(true);
        } else if (view.getId() == R.id.btn_received_comments) {
            if (tabIndex == 1)
                return;

            this.selectTab(1);
            this.loadRates(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the rates layout, which holds the header, both tab buttons, the spliter and the
        // RecyclerView.
        return inflater.inflate(R.layout.saleproduct_my_rates, container, false);
    }

}
