/*
 * Shows the current member's own trade leads in a bouncing list with pull-to-refresh and endless
 * loading, and deletes a lead when asked. loadPublishes drives both load paths: a refresh (true)
 * sends exclude_ids "0" and replaces the list, while a load-more (false) sends the ids already
 * shown and appends the reply. The refresh header, the bounce layout manager and updatePadding
 * share one geometry: a 60 dp top margin and three rows per lead (40 dp section header, 108 dp
 * content, 60 dp footer). initViews must run before any load, because it creates the adapter,
 * layout manager and refresh header that every other method reads.
 */
package com.ixmenia.tradelead;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the back-button click listener, the adapter's endless-scroll listener (onLoadMore) and
 * the bounce callback (onIndexChanged).
 */
public class MyPublishFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    private RecyclerView recyclerView;
    /**
     * Created in initViews, so it is null until onActivityCreated has run.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    public OverscrollToRefreshItem refreshHeader;

    /**
     * Builds the GetTradeleads request off the UI thread; the reply is parsed into list rows in
     * onResponse on the UI thread, and only then is the adapter changed, 500 ms later.
     */
    private void loadPublishes(final boolean flag) {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "0";
            if (flag) {
                excludeIds = "0";
            } else {
                String ids = "";
                // Collects the id of every lead row already in the list; for leads 12 and 15 this
                // yields "12,15," before the trailing comma is cut.
                for (FlexibleItem item : adapter.getCurrentItems()) {
                    if (item instanceof MyPublishItem) {
                        MyPublishItem pi = (MyPublishItem) item;
                        ids += String.format("%d,", pi.tradelead.getIntValue("id"));
                    }
                }
                // With no lead rows on screen the string stays empty and excludeIds keeps "0".
                if (ids.length() > 0) {
                    excludeIds = ids.substring(0, ids.length() - 1);
                }
            }
            DeviceToken token = DeviceToken.load();
            // A missing stored token is sent as an empty device_token rather than failing the
            // request.
            String deviceToken = token == null ? "" : token.deviceToken;
            HttpTask task = new HttpTask() {

                protected void onResponse(HttpResponse response) {
                    // A reply that arrives after the fragment has left its activity is dropped,
                    // since the code below needs the activity for sizes and colors.
                    if (getActivity() != null) {
                        // The request was built with a bundle holding this same key, so this tells
                        // a refresh reply from a load-more reply.
                        boolean flag = response.headers.getBoolean("flag");
                        List<FlexibleItem> items = null;
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray data = JSON.parseArray(response.body);
                            if (data != null && data.size() > 0) {
                                // Each lead adds two items; its section header travels inside the
                                // MyPublishItem and is shown as a row of its own, which gives the
                                // three rows per lead that the offset and padding maths count on.
                                items = new ArrayList<FlexibleItem>(data.size() * 2);
                                for (int i = 0; i < data.size(); i++) {
                                    JSONObject jo = data.getJSONObject(i);
                                    //header
                                    int height = DisplayUtils.dpToPx(getActivity(), 40);
                                    // The category path arrives comma-separated, so "A,B,C" is
                                    // shown as "A > B > C".
                                    String title = JsonUtils.getString(jo, "full_class_name", "").replace(",", " > ");
                                    int bckcolor = ContextCompat.getColor(getActivity(), android.R.color.white);
                                    CommonSectionHeaderItem header = new CommonSectionHeaderItem(title, "", height, bckcolor);
                                    items.add(new MyPublishItem(header, jo));
                                    items.add(new MyPublishFooterItem(jo, MyPublishFragment.this));
                                }
                            }

                        }

                        // A refresh first releases the top bounce and moves the refresh header to
                        // state 4, then swaps in the new rows after the delay.
                        if (flag) {
                            ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                            refreshHeader.updateState(4, 0);
                            // An empty or failed refresh leaves the old rows in place; only a
                            // non-empty reply replaces the data set.
                            if (items != null && items.size() > 0) {
                                final List<FlexibleItem> finalItems = items;
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(finalItems);
                                        updatePadding();
                                    }
                                }, 500);
                            }
                        } else {
                            // A load-more always completes, with null when nothing came back, so
                            // the adapter can end its loading state either way.
                            final List<FlexibleItem> finalItems = items;
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.onLoadMoreComplete(finalItems);
                                    if (finalItems != null && finalItems.size() > 0) {
                                        updatePadding();
                                    }
                                }
                            }, 500);
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse object) {
                    this.onResponse(object);
                }
            };

            // The defaults lie outside the valid ranges (longitude -180..180, latitude -90..90),
            // so the server receives an impossible position when none was saved.
            float lng = -181;
            float lat = -91;
            SharedPreferences sp = app.getSharedPreferences("login", Context.MODE_PRIVATE);
            lng = sp.getFloat("longitude", lng);
            lat = sp.getFloat("latitude", lat);

            String url = app.getApiBaseUrl() + "api/TradeLead/GetTradeleads";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("cur_member_id", Long.toString(app.member.memberId));
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("keyword", "");
                params.put("category_id", "0");
                params.put("area_id", "0");
                params.put("distance", "0");
                params.put("lower_price", "0");
                params.put("high_price", "0");
                params.put("type", "0");
                params.put("deliver_mode", "0");
                params.put("transport_mode", "0");
                params.put("longitude", Float.toString(lng));
                params.put("latitude", Float.toString(lat));
                // Asks for exactly one endless page, which initViews sets to 20.
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Bundle bundle = new Bundle();
            // Carried with the request so that onResponse can read the flag back from
            // response.headers.
            bundle.putBoolean("flag", flag);
            HttpRequest request = new HttpRequest(url, params, bundle).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if (flag) {
            // Posted: the refresh starts inside the bounce callback, which must finish first.
            refreshHeader.endRefresh(recyclerView);
        } else {
            // Offline load-more ends at once with no items, so the loading row does not stay.
            adapter.onLoadMoreComplete(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tradelead_my_publish, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From API 19 the header grows by the status bar height, keeping its own content below the
        // status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams lp = rlHeader.getLayoutParams();
            int height = lp.height;
            height += DisplayUtils.getStatusBarHeight(getActivity());
            lp.height = height;
            rlHeader.setLayoutParams(lp);
        }

        Button btnBack = (Button) rlHeader.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<FlexibleItem>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setStickyHeaders(true).setAnimateChanges(true);
        // Adds a 10 dp gap only under footer rows, which separates one lead from the next.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.tradelead_item_my_publish_footer, 0, 0, 0, DisplayUtils.dpToPx(getActivity(), 10))
                .withEdge(true);
        recyclerView.addItemDecoration(builder);
        int margin = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Gives the bounce a 60 dp top margin, the same height as the refresh header row.
        layoutManager.setBounceCallback(this, 0, margin, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE means no offset is known; horizontal offset always returns it.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Turns the first visible row back into an absolute scroll offset, since a
                // LinearLayoutManager keeps no such total.
                if (layoutManager.getItemCount() > 0) {
                    View view = null;
                    int index = layoutManager.findFirstVisibleItemPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        view = layoutManager.findViewByPosition(index);
                    }
                    if (view != null) {
                        int top = layoutManager.getDecoratedTop(view);
                        if (index == 0) {
                            // Row 0 is the refresh header, so the offset is just how far it has
                            // scrolled above the top.
                            return (int) (-top + 0.5f);
                        } else {
                            // each publish takes three rows: header, content and footer
                            int option = DisplayUtils.dpToPx(getActivity(), 60);
                            int headerHeight = DisplayUtils.dpToPx(getActivity(), 40);
                            int footerHeight = DisplayUtils.dpToPx(getActivity(), 60);
                            int contentHeight = DisplayUtils.dpToPx(getActivity(), 108);
                            int itemHeight = headerHeight + footerHeight + contentHeight;
                            // Rows after the header come in groups of three; at 1 dp = 1 px a lead
                            // is 208 px, so row 5 with top -10 is group 1, middle row, giving 60 +
                            // 208 + 40 + 10 = 318.
                            int group = (index - 1) / 3;
                            if ((index - 1) % 3 == 0) {
                                option += itemHeight * group - top;
                                return (int) (option + 0.5f);
                            } else if ((index - 1) % 3 == 1) {
                                option += itemHeight * group + headerHeight - top;
                                return (int) (option + 0.5f);
                            } else {
                                option += itemHeight * group + headerHeight + contentHeight - top;
                                return (int) (option + 0.5f);
                            }
                        }
                    }
                }
                // With no items or no visible view, no offset can be given.
                return Integer.MIN_VALUE;
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so that this setup runs only on the first layout, when the list
                // height is known.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updatePadding();
                int TOP = DisplayUtils.dpToPx(getActivity(), 60);
                // Scrolls the 60 dp refresh header out of sight, so the list opens at the first
                // lead.
                recyclerView.scrollBy(0, TOP);
            }
        });

        // The refresh header is as tall as the bounce margin, so pulling the list down by that
        // margin reveals it completely.
        refreshHeader = new OverscrollToRefreshItem(margin);
        adapter.addScrollableHeader(refreshHeader);

        // Page size 20 is also the request_count sent by loadPublishes; loading only happens at
        // the bottom.
        adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    @Override
    public void onIndexChanged(int mode, int newState, int newIndex) {
        // Bounce state 3 starts a refresh; refreshHeader follows the index only in mode 2.
        if (newState == 3) {
            loadPublishes(true);
        }
        if (mode == 2) {
            refreshHeader.updateState(newState, newIndex);
        }
    }

    /**
     * Sets the scroll bounds from the rows' fixed heights instead of measuring views, so it must
     * be called again each time the rows change.
     */
    private void updatePadding() {
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 40);
        int footerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        int contentHeight = DisplayUtils.dpToPx(getActivity(), 108);
        int margin = DisplayUtils.dpToPx(getActivity(), 60);
        int itemHeight = headerHeight + footerHeight + contentHeight;
        // Two rows are left out and the rest divided into three-row leads; 62 rows give (62 - 2) /
        // 3 = 20 leads.
        int itemCount = adapter.getItemCount() - 2;
        int groupCount = itemCount / 3;
        // At 2 px per dp, 20 leads give 416 * 20 + 120 + 80 = 8520 px; with a 1600 px list the
        // bottom bound is 6920.
        int allHeight = itemHeight * groupCount + margin + headerHeight;
        int listHeight = recyclerView.getHeight();
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // In bounce state 3 the top bound drops to 0, so the refresh header stays in view;
        // otherwise the top bound is the margin, which hides it.
        if (layoutManager.getBounceState(2) == 3) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, allHeight - listHeight));

        } else {
            layoutManager.setBounds(0, margin, 0, Math.max(margin, allHeight - listHeight));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // Leaves the screen through the navigation fragment; nothing happens if that fragment
            // is not found.
            NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (fragment != null) {
                fragment.popBack(true);
            }
        }
    }

    @Override
    public void onLoadMore() {
        loadPublishes(false);
    }

    /**
     * The delete request is sent, and the rows are removed locally once the server answers that
     * the lead is deleted.
     */
    public void deletePublish(JSONObject jo) {
        // The id is read before the request starts; jo itself is kept for the identity match in
        // the reply.
        int id = jo.getIntValue("id");

        DeviceToken token = DeviceToken.load();
        String deviceToken = token == null ? "" : token.deviceToken;
        HttpTask task = new HttpTask() {
            protected void onResponse(HttpResponse response) {
                int result = 0;
                if (response.body != null && response.body.length() > 0) {
                    JSONObject reply = JSON.parseObject(response.body);
                    result = reply.getIntValue("result");
                }
                if (result > 0) {
                    int index;
                    for (index = 0; index < adapter.getItemCount(); index++) {
                        if (adapter.getItem(index) instanceof MyPublishItem) {
                            MyPublishItem pi = (MyPublishItem) adapter.getItem(index);
                            // Matches by reference (==), so only the exact JSONObject given to
                            // deletePublish is found, not an equal copy.
                            if (pi.tradelead == jo) {
                                break;
                            }
                        }
                    }
                    // A lead that is no longer in the list maps to 0, and then nothing is removed.
                    if (index >= adapter.getItemCount()) {
                        index = 0;
                    }
                    // removes the section header, the publish and its footer
                    if (index > 0) {
                        // The section header sits just before the lead row, so the range starts
                        // one row earlier.
                        adapter.removeRange(index - 1, 3);
                    }
                }
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse object) {
                onResponse(object);
            }
        };

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        String url = app.getApiBaseUrl() + "api/TradeLead/DelTradeLead";
        HashMap<String, String> params = new HashMap<>();
        params.put("id", Integer.toString(id));
        params.put("member_id", Long.toString(app.member.memberId));
        params.put("device_type", "1");
        params.put("device_token", deviceToken);
        HttpRequest request = new HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
