/*
 * Shows the member's own sale products in a bouncing RecyclerView with a pull-to-refresh header at
 * the top and endless paging at the bottom. initViews wires the adapter, the
 * BounceLinearLayoutManager, the refresh header and the load-more footer once the activity exists.
 * A top overscroll that reaches index 3 calls loadProducts(true), and reaching the end calls
 * onLoadMore, which calls loadProducts(false). Each request runs on the thread-pool executor, and
 * its onPostExecute either replaces the list or appends a page, then updateHeaderOffset recomputes
 * the scroll bounds. Those bounds and the OffsetProvider both use the same estimated row height.
 */
package com.ixmenia.saleproduct;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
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

public class MyProductFragment extends Fragment
        implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    /**
     * Axis value used to address the top bounce: it is passed to releaseBounce and getBounceState,
     * and compared with the axis that onIndexChanged receives.
     */
    private static final int TOP = 2;

    /**
     * Assigned in initViews, so it is null until onActivityCreated has run.
     */
    public RecyclerView recyclerView;

    /**
     * Scrollable header that sits at adapter position 0 and is redrawn from the top bounce index
     * and percent.
     */
    public OverscrollToRefreshItem overscrollItem;

    /**
     * Holds the refresh header at position 0, then product rows, then the endless footer; the ID
     * loop in loadProducts skips the first and last positions for that reason.
     */
    public FlexibleAdapter<FlexibleItem> productAdapter;

    /**
     * A flag of true requests a fresh first page that replaces the list, and false requests the
     * next page while excluding the IDs already shown. The flag is put in the request headers
     * Bundle and read back from response.headers, so the callback knows which kind of request it
     * is answering.
     */
    private void loadProducts(final boolean flag) {
        // getActivity() must be non-null here; the callers only run after initViews.
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if (flag) {
                // A refresh excludes nothing, which gives the same "0" that an empty ID list
                // produces below.
                excludeIds = "0";
            } else {
                // Collects the IDs of MyProductItem rows between the header and the footer.
                // Example: rows with ids 7 and 9 build "7,9,", which is then trimmed to "7,9".
                for (int i = 1; i < productAdapter.getItemCount() - 1; i++) {
                    if (productAdapter.getItem(i) instanceof MyProductItem)
                        excludeIds += String.format("%d,",
                                ((MyProductItem)productAdapter.getItem(i)).product.getIntValue("id"));
                }

                // Removes the trailing comma. If no product rows were found, "0" is sent instead
                // of an empty string.
                excludeIds = excludeIds.length() > 0 ?
                        excludeIds.substring(0, excludeIds.length() - 1) : "0";
            }

            DeviceToken t = DeviceToken.load();
            // With no stored token, the request still goes out with an empty device_token.
            String deviceToken = t == null ? "" : t.deviceToken;

            final HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    // The fragment may have been detached while the request ran, and then there is
                    // no activity or view to update.
                    if (getActivity() == null)
                        return;

                    final List<FlexibleItem> newItems = new ArrayList<>();
                    boolean refresh = false;
                    if (response.headers.getBoolean("flag"))
                        refresh = true;

                    // A null or empty body leaves newItems empty, but the branch below still
                    // completes the refresh or load-more so its indicator stops.
                    if (response.body != null && response.body.length() > 0) {
                        JSONArray dataList = JSON.parseArray(response.body);
                        if (dataList != null && dataList.size() > 0) {
                            for (int i = 0; i < dataList.size(); i++) {
                                JSONObject data = dataList.getJSONObject(i);
                                newItems.add(new MyProductItem(data));
                            }
                        }
                    }

                    // On a refresh, the top bounce is released and the header is reset right away,
                    // and the data set is swapped 500 ms later on the view's queue.
                    if (refresh) {
                        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(TOP);
                        // refresh released
                        overscrollItem.updateState(4, 0);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                productAdapter.updateDataSet(newItems);
                                updateHeaderOffset();
                            }
                        }, 500);
                    } else {
                        // Load-more always ends with onLoadMoreComplete, even with zero items, so
                        // the adapter leaves its loading state.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                productAdapter.onLoadMoreComplete(newItems);
                                updateHeaderOffset();
                            }
                        }, 500);
                    }
                }

                @Override
                protected void onPostExecute(HttpResponse response) {
                    onResponse(response);
                }
            };

            String url = app.getApiBaseUrl() + "api/SaleProduct/GetProducts";
            HashMap<String, String> params = new HashMap<>();
            // If filling the map throws, the exception is printed and the request is still sent
            // with the entries added before the failure.
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("keyword", "");
                params.put("category_id", "0");
                params.put("area_id", "0");
                params.put("distance", "0");
                params.put("lower_price", "0");
                params.put("high_price", "0");
                params.put("longitude", "-181");
                params.put("latitude", "-91");
                // Asks for one page, which is the endless page size of 20 set in initViews.
                params.put("request_count", Integer.toString(productAdapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final Bundle headers = new Bundle();
            headers.putBoolean("flag", flag);

            HttpTask.HttpRequest r = new HttpTask.HttpRequest(url, params, headers).setUserAgent(DeviceInfo.describeDevice());
            // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead
            // of waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
        } else {
            // Nothing is requested, but the pending refresh or load-more is still completed. Posted
            // so the refresh is released after the bounce that asked for it has finished.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (flag) {
                        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(TOP);
                        overscrollItem.updateState(4, 0);
                    } else {
                        productAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                        updateHeaderOffset();
                    }
                }
            });
        }

    }

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView has
     * inflated the layout.
     */
    private void initViews() {
        RelativeLayout header = (RelativeLayout) this.getView().findViewById(R.id.rl_header);
        // On API 19 and later, the header grows by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(params);
        }

        Button btn = (Button) header.findViewById(R.id.btn_back);
        btn.setOnClickListener(this);

        recyclerView = (RecyclerView) this.getView().findViewById(R.id.recycler_view);

        // The adapter starts with no items; the header and footer are added at the end of this
        // method.
        productAdapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(productAdapter);
        recyclerView.setHasFixedSize(true);

        productAdapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(true);

        DividerBuilder builder = new DividerBuilder(getActivity()).
                addItemViewType(R.layout.saleproduct_my_product, 0, 1, 0, 0).
                withEdge(false);
        recyclerView.addItemDecoration(builder);

        // Height of the refresh header. The same 60 dp is used as rvOffset elsewhere, which is the
        // scroll position that hides the header.
        final int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Registers this fragment to receive onIndexChanged for the bounce.
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getVerticalOffset() {
                // Integer.MIN_VALUE leaves the offset unchanged
                int result = Integer.MIN_VALUE;
                // dpToPx needs the activity, so no offset is reported while the fragment is
                // detached.
                if (layoutManager.getItemCount() > 0 && getActivity() != null) {
                    View targetView = null;
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    if (firstPosition != RecyclerView.NO_POSITION)
                        targetView = layoutManager.findViewByPosition(firstPosition);

                    if (targetView != null) {
                        int viewOffset = layoutManager.getDecoratedTop(targetView);
                        int rvOffset = DisplayUtils.dpToPx(getActivity(), 60);

                        // Position 0 is the refresh header, so the offset is only the negated getDecoratedTop()
                        // value of that view.
                        if (firstPosition == 0) {
                            result = 0 - viewOffset;
                        } else {
                            // Estimated row height: one third of the screen width less 64 dp, plus
                            // 120 dp, plus 1 px for the divider. Example: 1080 px wide at density
                            // 3 gives (1080 - 192) / 3 + 360 + 1 = 657.
                            int itemHeight = (getActivity().getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 64)) / 3;
                            itemHeight += DisplayUtils.dpToPx(getActivity(), 120) + 1;
                            // Example: rvOffset 120, getDecoratedTop() = -50, firstPosition 3 gives 120 + 50 +
                            // 558 * 2 = 1286.
                            result = rvOffset - viewOffset + itemHeight * (firstPosition - 1);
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

        // This runs once: the listener removes itself on the first layout, when the RecyclerView
        // has a real height. The bounds are set, and then the list is scrolled by 60 dp so the
        // refresh header starts out of view.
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
        // The header is added before endless scrolling is enabled, so it is at position 0 when the
        // footer is appended.
        productAdapter.addScrollableHeader(overscrollItem);
        // Paging is only at the bottom, with a LoadMoreItem as the footer and 20 items per
        // request.
        productAdapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Sets the scroll range for the layout manager. The content height is the 60 dp header plus 40
     * dp plus the estimated product rows. The bottom bound is that height less the view height,
     * and never less than the top bound.
     */
    private void updateHeaderOffset() {
        if (getActivity() == null)
            return;

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int rvOffset = DisplayUtils.dpToPx(getActivity(), 60);
        int contentBounds = rvOffset + DisplayUtils.dpToPx(getActivity(), 40);
        // Only getItemCount() - 2 entries are product rows. Example: getItemCount() = 12 at 558 px per row
        // gives 200 + 5580 = 5780. With a 1600 px view, the bottom bound is 4180.
        if (productAdapter.getItemCount() > 2) {
            int itemHeight = (metrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 64)) / 3;
            itemHeight += DisplayUtils.dpToPx(getActivity(), 120) + 1;
            contentBounds += itemHeight * (productAdapter.getItemCount() - 2);
        }

        // This is 0 before the first layout, which is why the first call comes from the global
        // layout listener.
        int rvHeight = recyclerView.getHeight();
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // state 3: the top bounce keeps the refresh header visible
        if (layoutManager.getBounceState(TOP) == 3)
            layoutManager.setBounds(0, 0, 0, Math.max(0, contentBounds - rvHeight));
        else
            layoutManager.setBounds(0, rvOffset, 0, Math.max(rvOffset, contentBounds - rvHeight));
    }

    /**
     * A refresh is triggered on index 3 for any axis. Every change on the top axis is forwarded to
     * the header so it can draw its state.
     */
    @Override
    public void onIndexChanged(int axis, int index, int percent) {
        // index 3: overscrolled far enough to refresh
        if (index == 3) {
            loadProducts(true);
        }

        if (axis == TOP)
            overscrollItem.updateState(index, percent);
    }

    @Override
    public void onLoadMore() {
        // Called by the adapter when the footer becomes visible.
        loadProducts(false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // At this point the view exists and the activity is attached, which initViews needs.
        this.initViews();
    }

    @Override
    public void onClick(View view) {
        // The back button pops the navigation stack, but only if the NavigationFragment is found.
        if (view.getId() == R.id.btn_back) {
            NavigationFragment navigation = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigation != null)
                navigation.popBack(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager adds the view.
        return inflater.inflate(R.layout.saleproduct_my_product_fragment, container, false);
    }

}
