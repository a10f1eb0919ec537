/*
 * Shows a paged list of trade leads from the server, with a pull-to-refresh header on top and
 * endless loading at the bottom. setupViews runs once the view exists and builds the adapter, the
 * bounce layout manager and the refresh header. The bounce callback onIndexChanged starts a fresh
 * load, and the adapter's onLoadMore asks for the next page. fetchInterests sends the request and
 * either replaces or appends items when the response arrives. After each list change,
 * adjustScrollRange recomputes the scroll bounds from the item count.
 */
package com.ixmenia.tradelead;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

public class InterestedFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    /**
     * Assigned only in setupViews, so fetchInterests, adjustScrollRange and the bounce offset
     * provider all rely on setupViews having run first.
     */
    private RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Scrollable header at the top of the adapter; it receives bounce states from onIndexChanged
     * and is set to state 4 when a fresh load returns.
     */
    public OverscrollToRefreshItem refreshItem;

    /**
     * setupViews needs getView(), which is only available after onCreateView has returned the
     * inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tradelead_interested_fragment, container, false);
        return v;
    }

    /**
     * freshLoad true replaces the whole list, and false appends a page. The flag is sent in the
     * request headers as "flag" and read back from the response, so the callback knows which path
     * to take.
     */
    private void fetchInterests(final boolean freshLoad) {

        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // When offline, no request is made, and the refresh or load-more completes with no items.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String excludeIds = "";
            if( freshLoad ) {
                excludeIds = "0";
            } else {
                // Collects the ids of every TradeleadItem already shown and skips any other item
                // type. For example, ids 12 and 15 give "12,15,", and the trailing comma is cut
                // below to "12,15".
                for( FlexibleItem item : adapter.getCurrentItems() ) {
                    if( !(item instanceof TradeleadItem) ) continue;
                    TradeleadItem newsfeedItem = (TradeleadItem)item;
                    int newsfeedId = newsfeedItem.json.getIntValue("id");
                    excludeIds += String.format("%d,", newsfeedId);
                }
                // If no TradeleadItem was found, the value falls back to "0", the same as on a
                // fresh load.
                if( excludeIds.length()>0 ) {
                    excludeIds = excludeIds.substring(0, excludeIds.length()-1);
                } else {
                    excludeIds = "0";
                }
            }
            DeviceToken dt = DeviceToken.load();
            // With no stored token, an empty device_token is sent.
            String deviceToken = ( dt==null )? "" : dt.deviceToken;
            HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    // The fragment may be detached by the time the response arrives; in that case
                    // the result is dropped so that no views are touched.
                    if( getActivity()==null ) return;
                    final List<FlexibleItem> items = new ArrayList<>();
                    boolean refreshing = response.headers.getBoolean("flag");
                    if( response.body!=null && response.body.length()>0 ) {
                        JSONArray array = null;
                        // A body that fastjson cannot parse is logged and treated as an empty
                        // result, so the refresh or load-more still completes.
                        try {
                            array = JSON.parseArray(response.body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (array != null && array.size() > 0) {
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject jsonItem = array.getJSONObject(i);
                                FlexibleItem item = new TradeleadItem(jsonItem);
                                items.add(item);
                            }
                        }
                    }
                    // Both branches wait 300 ms before changing the data and then call
                    // adjustScrollRange, because the bounds depend on the new item count. A fresh
                    // load first releases the bounce and moves the refresh header to state 4 with
                    // offset 0.
                    if( refreshing ) {
                        ((BounceLinearLayoutManager)recyclerView.getLayoutManager()).releaseBounce(2);
                        refreshItem.updateState(4, 0);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                adjustScrollRange();
                            }
                        }, 300);
                    } else {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.onLoadMoreComplete(items);
                                adjustScrollRange();
                            }
                        }, 300);
                    }
                }
                // AsyncTask runs onPostExecute on the main thread, so onResponse can change views
                // and the adapter directly.
                @Override
                protected void onPostExecute(HttpTask.HttpResponse r) {
                    onResponse(r);
                }
            };

            SharedPreferences sp = app.getSharedPreferences("login", Context.MODE_PRIVATE);
            // The defaults -181 and -91 lie outside the valid longitude range of ±180 and latitude
            // range of ±90, so a location that was never stored stays distinguishable.
            float longitute = sp.getFloat("longitude", -181);
            float latitute = sp.getFloat("latitude", -91);
            String apiUrl = app.getApiBaseUrl() + "api/TradeLead/GetInterestings";
            HashMap<String, String> params = new HashMap<String, String>();
            // If anything here throws, the exception is logged and the request still goes out with
            // whatever parameters were added before it.
            try {
                params.put("member_id", Long.toString(app.member.memberId));
                params.put("longitude", Float.toString(longitute));
                params.put("latitude", Float.toString(latitute));
                // Equal to the endless page size, which setupViews sets to 20.
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids", excludeIds);
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle headers = new Bundle();
            headers.putBoolean("flag", freshLoad);
            HttpTask.HttpRequest hrt = new HttpTask.HttpRequest(apiUrl, params, headers).setUserAgent(DeviceInfo.describeDevice());
            // Runs on AsyncTask's shared thread pool instead of its default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{hrt});
        } else if( freshLoad ) {
            refreshItem.endRefresh(recyclerView);
        } else {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if( getActivity()==null ) return;
                    adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                    adjustScrollRange();
                }
            });
        }

    }

    /**
     * Builds the list once. The header sits under the status bar, dividers are added, the bounce
     * layout manager reports offsets, the refresh header goes first and endless paging is set up.
     */
    private void setupViews(){
        RelativeLayout header = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // On API 19 and later, the status bar height is added to the header's layout height.
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT ) {
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int statusHeight = DisplayUtils.getStatusBarHeight(getActivity());
            lp.height += statusHeight;
            header.setLayoutParams(lp);
        }
        ((Button)header.findViewById(R.id.btn_back)).setOnClickListener(this);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<FlexibleItem>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true); //Size of RV will not change
        adapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(true);
        // Dividers apply to the uc_item_related_user view type, with edges enabled.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.uc_item_related_user, 0, 1, 0, 0)
                .withDivider(R.drawable.v4_recyclerview_spliter).withEdge(true);
        recyclerView.addItemDecoration(builder);
        // 60 dp serves both as the bounce callback threshold and as the refresh header's height.
        final int headerHeight = DisplayUtils.dpToPx(getActivity(), 60.0F);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            // Estimates the absolute vertical scroll offset from the first visible child. It
            // assumes item 0 is 60 dp tall and every later item is 90 dp plus 1 px. At density 1,
            // position 3 with a decorated top of -20 gives 60 + 2*91 + 20 = 262. It returns
            // Integer.MIN_VALUE when the list is empty, no child is found, or the fragment is
            // detached.
            @Override
            public int getVerticalOffset() {
                int offset = Integer.MIN_VALUE;
                if( layoutManager.getItemCount()>0 && getActivity()!=null ) {
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    View firstChild = null;
                    if (pos != RecyclerView.NO_POSITION) {
                        firstChild = layoutManager.findViewByPosition(pos);
                    }
                    if (firstChild != null) {
                        int paddingTop = layoutManager.getDecoratedTop(firstChild);
                        float toolbarHeight = DisplayUtils.dpToPx(getActivity(), 60.0F);
                        int subheaderHeight = DisplayUtils.dpToPx(getActivity(), 90.0F) + 1;
                        if (pos == 0) {
                            // At position 0 the offset is just how far the first child's top has
                            // moved above the list; adding 0.5 rounds the result.
                            offset = (int) (-paddingTop + 0.5f);
                        } else {
                            int leadDividers = pos - 1;
                            offset = (int) (toolbarHeight + leadDividers * subheaderHeight - paddingTop + 0.5f);
                        }
                    }
                }
                return offset;
            }
        });
        // The listener removes itself at once, so it runs only after the first layout, when
        // recyclerView.getHeight() is known. It then sets the bounds and scrolls past the first 60
        // dp, which is the refresh header's height.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustScrollRange();
                int toolbarHeight = DisplayUtils.dpToPx(getActivity(), 60.0F);
                recyclerView.scrollBy(0, toolbarHeight);
            }
        });
        refreshItem = new OverscrollToRefreshItem(headerHeight);
        adapter.addScrollableHeader(refreshItem);
        // Pages hold 20 items, and the same value is sent as request_count. The endless load-more
        // item appears at the bottom only.
        adapter.setLoadingMoreAtStartUp(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
    }

    /**
     * Estimates the content height as a 60 dp toolbar plus a 40 dp header plus 90 dp + 1 px for
     * each item past the first two. At density 1, 5 items give 60 + 40 + 3*91 = 373; in a 300 px
     * view, the bottom bound is 73. The bottom bound is clamped so that content shorter than the
     * view never goes negative.
     */
    private void adjustScrollRange()
    {
        if( getActivity()==null ) return;
        int toolbarHeight = DisplayUtils.dpToPx(getActivity(), 60.0F);
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 40.0F);
        int scrollRange = toolbarHeight + headerHeight;
        if (adapter.getCurrentItems().size() > 2) {
            int newsfeedHeight = DisplayUtils.dpToPx(getActivity(), 90.0F) + 1;
            scrollRange += newsfeedHeight * (adapter.getCurrentItems().size()-2);
        }
        BounceLinearLayoutManager lm = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
        // When bounce state 2 is 3, the top bound is 0. Otherwise the top bound is toolbarHeight,
        // and the bottom bound is at least that much.
        if( lm.getBounceState(2) == 3 ) {
            lm.setBounds(0, 0, 0, Math.max(0, scrollRange - recyclerView.getHeight()));
        } else {
            lm.setBounds(0, toolbarHeight, 0, Math.max(toolbarHeight, scrollRange - recyclerView.getHeight()));
        }
    }

    /**
     * State 3 from any type starts a fresh load. Type 2 also passes its state and offset to the
     * refresh header, so one call can do both.
     */
    @Override
    public void onIndexChanged(int type, int state, int offset) {
        if( state==3 ) {
            fetchInterests(true);
        }
        if( type==2 ) {
            refreshItem.updateState(state, offset);
        }
    }

    /**
     * Endless-scroll callback from the adapter; it asks for the next page and excludes the ids
     * already shown.
     */
    @Override
    public void onLoadMore() {
        fetchInterests(false);
    }

    /**
     * The back button pops the navigation stack, but only if the navigation fragment is found in
     * the activity.
     */
    @Override
    public void onClick(View v) {
        if( v.getId()==R.id.btn_back ) {
            NavigationFragment nav = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if( nav!=null ) {
                nav.popBack(true);
            }
        }
    }

}
