/*
 * Shows a pull-to-refresh list of bulletins from the API that loads further pages as the user
 * scrolls. setupViews builds the adapter, with an OverscrollToRefreshItem as its scrollable
 * header, and a BounceLinearLayoutManager whose bounce callback reports pull states to
 * onIndexChanged. State 3 starts a refresh, and the adapter's endless scroll calls onLoadMore for
 * the next page. Both paths go through loadBulletins, whose response either replaces the data set
 * or appends a page, and every data update is followed by updateScrollRange so the manager's
 * scroll bounds follow the item count. setupViews needs the fragment's view, so it runs from
 * onActivityCreated.
 */
package com.ixmenia.system;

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
import com.ixmenia.bulletin.BulletinItem;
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
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BulletinFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Header row at adapter position 0, sized to refreshOriginOffset. Its state is set by
     * onIndexChanged and by each refresh response.
     */
    public OverscrollToRefreshItem refreshItem;

    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        Button btnBack = (Button) rlHeader.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter
                .setTapAnywhereEnabled(true)
                .setEndlessScrollEnabled(true)
        ;
        DividerBuilder divider = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.bulletin_item, 0, 1, 0, 0);
        recyclerView.addItemDecoration(divider);
        // 60dp is the refresh header's height. The same figure is used for the initial scrollBy,
        // the offset provider and updateScrollRange, so all of these must change together.
        int refreshOriginOffset = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceCallback(this,
                0, refreshOriginOffset, 0, 0);
        // Reports the scroll position as a pixel offset from the top of the content, rebuilt from
        // the first visible child because every row has a fixed height. Integer.MIN_VALUE is
        // returned whenever no offset can be computed.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // With no items, or with the fragment detached so that dpToPx has no activity,
                // there is no offset to report.
                if (layoutManager.getItemCount() <= 0 || getActivity() == null)
                    return Integer.MIN_VALUE;
                View child = null;
                int position = layoutManager.findFirstVisibleItemPosition();
                if (position != -1) {
                    child = layoutManager.findViewByPosition(position);
                }
                if (child != null) {
                    int top = layoutManager.getDecoratedTop(child);
                    float refreshHeight = DisplayUtils.dpToPx(getActivity(), 60);
                    // Each bulletin row counts as 96dp plus 1px, the same per-row figure
                    // updateScrollRange uses.
                    int headerDivHeight = DisplayUtils.dpToPx(getActivity(), 96) + 1;
                    int result;
                    // Position 0 is the refresh header, so only its own top counts. Later
                    // positions add the header's 60dp plus one row height for each bulletin before
                    // them. Example at density 2 (refreshHeight 120px, row 193px): position 3 with
                    // top -50 gives 120 + 2*193 + 50 = 556, and the +0.5 rounds the value before
                    // the int cast.
                    if (position == 0) {
                        result = (int) ((float) 0 + (float) (position) * headerDivHeight - (float) top + 0.5f);
                    } else {
                        result = (int) (refreshHeight + (float) (position - 1) * headerDivHeight - (float) top + 0.5f);
                    }
                    return result;
                }
                return Integer.MIN_VALUE;
            }
        });
        // Bounds depend on recyclerView.getHeight(), which is known only after the first layout.
        // The listener removes itself so this runs once, then scrolls down by the header height so
        // the list opens with the refresh header out of view.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateScrollRange();
                int refreshOriginOffset = DisplayUtils.dpToPx(getActivity(), 60);
                recyclerView.scrollBy(0, refreshOriginOffset);
            }
        });
        // The header becomes adapter position 0, which the offset math and the exclude-id loop in
        // loadBulletins rely on.
        refreshItem = new OverscrollToRefreshItem(refreshOriginOffset);
        adapter.addScrollableHeader(refreshItem);
        // The page size of 20 is also sent as request_count, so each load-more asks the server for
        // one page.
        adapter
                .setEndlessScrollEnabled(true)
                .setEndlessPageSize(20)
                .setEndlessScrollListener(this, new LoadMoreItem())
                .setTopEndless(false);
    }

    /**
     * Sets the manager's scroll bounds from an estimated content height: 60dp for the header, a
     * 40dp allowance, then 96dp+1px for each counted item beyond the second. Example at density 2
     * with 5 items and a 600px view: 120 + 80 + 3*193 = 779, so the bottom bound becomes max(120,
     * 179) = 179. Returns early once detached, since dpToPx needs the activity.
     */
    private void updateScrollRange() {
        if (getActivity() == null)
            return;
        int refreshOriginOffset = DisplayUtils.dpToPx(getActivity(), 60);
        int headerDivHeight = DisplayUtils.dpToPx(getActivity(), 40);
        int totalHeight = refreshOriginOffset + headerDivHeight;
        int itemCount = adapter.getCurrentItems().size();
        if (itemCount > 2) {
            int ddHeight = DisplayUtils.dpToPx(getActivity(), 96) + 1;
            totalHeight += ddHeight * (itemCount - 2);
        }
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // Bounce state 3 on index 2 is the state that starts a refresh in onIndexChanged. While it
        // holds, the top bound is 0 so the refresh header can stay in view; otherwise the top
        // bound is 60dp, which keeps the header scrolled off. The bottom bound is never below the
        // top bound.
        if (layoutManager.getBounceState(2) == 3) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - recyclerView.getHeight()));
        } else {
            layoutManager.setBounds(0, refreshOriginOffset, 0, Math.max(refreshOriginOffset, totalHeight - recyclerView.getHeight()));
        }
    }

    /**
     * Requests one page of bulletins. With refresh true it sends exclude_ids "0" and replaces the
     * list; with false it excludes ids already shown and appends. Without network, a refresh is
     * ended and a load-more is completed with nothing, so neither is left pending.
     */
    private void loadBulletins(boolean refresh) {
        MyApplication appContext = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if (refresh) {
                excludeIds = "0";
            } else {
                // The first and last adapter positions are skipped, and only BulletinItem ids are
                // collected into a comma list. Example: ids 12 and 15 give "12,15" once the
                // trailing comma is cut; if there are no bulletins the value is "0", the same one
                // a refresh sends.
                for (int i = 1; i < adapter.getItemCount() - 1; i++) {
                    if (adapter.getItem(i) instanceof BulletinItem) {
                        excludeIds += String.format("%d,", ((BulletinItem) adapter.getItem(i)).bulletin.getIntValue("id"));
                    }
                }
                if (excludeIds.length() > 0) {
                    excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                } else {
                    excludeIds = "0";
                }
            }
            DeviceToken token = DeviceToken.load();
            // With no stored token, an empty device_token is sent.
            final String deviceToken = token == null ? "" : token.deviceToken;
            HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse response) {
                    if (getActivity() != null) {
                        final List<FlexibleItem> items = new ArrayList<>();
                        // The refresh mode is read from the response under "flag", the same key
                        // put into the request extras below, not taken from the enclosing
                        // parameter.
                        boolean refresh = response.headers.getBoolean("flag");
                        if (response.body != null && response.body.length() > 0) {
                            // An empty or missing body, or a parse result that is null or empty,
                            // leaves items empty.
                            JSONArray array = JSON.parseArray(response.body);
                            if (array != null && array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    items.add(new BulletinItem(null, json));
                                }
                            }
                        }
                        // A refresh response first releases the held bounce on index 2 and sets
                        // the header to state 4. Only if bulletins arrived is the data swapped in,
                        // 500ms later; an empty refresh keeps the old list.
                        if (refresh) {
                            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
                            layoutManager.releaseBounce(2);
                            refreshItem.updateState(4, 0);
                            if (items != null && items.size() > 0) {
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateScrollRange();
                                    }
                                }, 500L);
                            }
                        } else {
                            // A load-more response always completes the endless load after 500ms,
                            // even with no items, then recomputes bounds for the longer list.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.onLoadMoreComplete(items);
                                    updateScrollRange();
                                }
                            }, 500L);
                        }
                    }
                }
            };
            String url = String.format("%sapi/Bulletin/GetBulletins", appContext.getApiBaseUrl());
            HashMap<String, String> params = new HashMap<>();
            // If a put throws, for example because member is null, the later keys are skipped and
            // the request still goes out with the ones already put.
            try {
                params.put("cur_member_id", Long.toString(appContext.member.memberId));
                params.put("member_id", "0");
                params.put("keyword", "");
                params.put("type", "0");
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle extras = new Bundle();
            extras.putBoolean("flag", refresh);
            HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params, extras).setUserAgent(DeviceInfo.describeDevice());
            // Runs on AsyncTask's parallel thread pool instead of the serial default executor.
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } else if (refresh) {
            // Called from onIndexChanged while the pull is still being settled, so the release
            // waits until that has ended.
            refreshItem.endRefresh(recyclerView);
        } else {
            // Completing with an empty list settles the pending endless load, and the bounds are
            // recomputed for the unchanged list.
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            updateScrollRange();
        }
    }

    /**
     * State 3 starts a refresh for any index. States for index 2 are also passed to the refresh
     * header so it can show the pull.
     */
    @Override
    public void onIndexChanged(int newIndex, int state, int subState) {
        if (state == 3) {
            loadBulletins(true);
        }
        if (newIndex == 2) {
            refreshItem.updateState(state, subState);
        }
    }

    /**
     * Called by the adapter's endless scroll; loads the page after the bulletins already shown.
     */
    @Override
    public void onLoadMore() {
        loadBulletins(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sys_jb_bulletin_fragment, container, false);
        return v;
    }

    /**
     * setupViews runs here, after onCreateView, because it finds its views through getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    /**
     * Back pops the navigation stack through the activity's NavigationFragment; if that fragment
     * is absent, nothing happens.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navFragment != null) {
                navFragment.popBack(true);
            }
        }
    }
}
