/*
 * Shows a list of members related to one queried member, chosen by the related_type and cur_member
 * fragment arguments, with pull-down refresh and endless loading. setupViews builds the adapter
 * with an OverscrollToRefreshItem header and a BounceLinearLayoutManager, and registers this
 * fragment as bounce callback and endless-scroll listener. A pull reaching state 3 in
 * onIndexChanged, or the adapter's onLoadMore, calls loadRelatedUsers, which sends the request on
 * a thread pool. Its result replaces the data set or is appended as a page, and updateListPadding
 * then recomputes the scroll bounds. setupViews must run before these callbacks, since it assigns
 * adapter, recyclerView and overscrollRefreshItem.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixmenia.chat.CompanyProfile;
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

/**
 * Acts as its own click listener, endless-scroll listener and bounce index listener, so every user
 * event in this screen ends in one of the overridden methods below.
 */
public class RelatedUsersFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    public FlexibleAdapter<FlexibleItem> adapter;
    private RecyclerView recyclerView;
    /**
     * Kept as a field because both the response handler and onIndexChanged drive its visual state.
     */
    public OverscrollToRefreshItem overscrollRefreshItem;

    /**
     * When refresh is true the response replaces all items; when false it asks for the next page
     * and excludes every member already shown.
     */
    private void loadRelatedUsers(final boolean refresh){

        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        if(!NetworkUtil.isNetworkAvailable(getActivity())){
            if( refresh ) {
                // Called from onIndexChanged while the pull is still being settled, so the release
                // waits until that has ended.
                overscrollRefreshItem.endRefresh(recyclerView);
            } else {
                // Posted so the adapter is told the load finished on a later pass of the main
                // thread queue, after the current onLoadMore call has returned; null means no new
                // items.
                recyclerView.post(new Runnable(){
                    @Override
                    public void run() {
                        adapter.onLoadMoreComplete(null);
                        updateListPadding();
                    }
                });
            }
            return;
        }

        // Builds the comma-separated exclude list from the shown members, e.g. ids 12 and 57 give
        // "12,57," trimmed to "12,57"; a refresh, or a list with no member items, sends "0".
        String loadedMemberIds = "";
        if ( refresh ) {
            loadedMemberIds = "0";
        } else {
            for (FlexibleItem item : adapter.getCurrentItems()) {
                if (item instanceof RelatedUserListItem) {
                    loadedMemberIds += String.format("%d,", ((RelatedUserListItem) item).member.memberId);
                }
            }
            if ( loadedMemberIds.length() > 0 ) {
                loadedMemberIds = loadedMemberIds.substring(0, loadedMemberIds.length() - 1);
            } else {
                loadedMemberIds = "0";
            }
        }

        // A missing stored token is sent as an empty device_token value rather than left out.
        DeviceToken deviceToken = DeviceToken.load();
        String deviceTokenValue = deviceToken == null ? "" : deviceToken.deviceToken;

        HttpTask task = new HttpTask(){
            @Override
            protected void onPostExecute(HttpTask.HttpResponse response) {

                // The response can arrive after the fragment has been detached, and then nothing
                // here may touch the activity or views.
                if(getActivity() == null)
                    return;

                // Read as the refresh marker; the request below puts the same key, holding the
                // refresh argument, into its extra bundle.
                boolean flag = response.headers.getBoolean("flag");

                // Stays null for an empty body or an empty JSON array, so each branch below must
                // handle a null list.
                List<FlexibleItem> items = null;
                if ( response.body != null && response.body.length() > 0 ) {

                    JSONArray jsonArray = JSON.parseArray(response.body);

                    if ( jsonArray != null && jsonArray.size() > 0) {

                        items = new ArrayList<FlexibleItem>(jsonArray.size());

                        for (int i = 0; i < jsonArray.size(); i++) {

                            CompanyProfile member = new CompanyProfile();
                            member.parseFromJson(jsonArray.getJSONObject(i));
                            items.add(new RelatedUserListItem(member));
                        }
                    }

                }

                // On a refresh the held bounce is released and the header is set to state 4 before
                // the new data is shown.
                if( flag ) {
                    ((BounceLinearLayoutManager)recyclerView.getLayoutManager()).releaseBounce(2);
                    overscrollRefreshItem.updateState(4, 0);

                    final List<FlexibleItem> items_f = items;
                    // An empty refresh result leaves the old items in place; only a non-empty one
                    // replaces the data set, 300 ms later so the header can settle first.
                    if(items != null && items.size() > 0) {

                        // 延迟300ms显示新数据！
                        recyclerView.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                adapter.updateDataSet(items_f);
                                updateListPadding();
                            }
                        }, 300);
                    }

                } else {

                    // A page is always reported to the adapter, even when null, so its load-more
                    // item is removed and endless loading can continue.
                    final List<FlexibleItem> items_f = items;
                    // 延迟300ms显示新数据！
                    recyclerView.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            adapter.onLoadMoreComplete(items_f);
                            updateListPadding();
                        }
                    }, 300);
                }

            }
        };

        // Page size sent as request_count is the adapter's endless page size, set to 20 in
        // setupViews.
        String url = app.getWebBaseUrl() + "api/Membership/GetRelatedMemberships";
        int relatedType = getArguments().getInt("related_type");
        CompanyProfile queriedUser = (CompanyProfile)getArguments().getSerializable("cur_member");
        HashMap<String, String> parameters =  new HashMap<>();
        // Any exception while filling the map is only logged, leaving the entries put so far, and
        // the request is still sent.
        try {
            parameters.put("my_member_id", Long.toString(app.member.memberId));
            parameters.put("member_id", Long.toString(queriedUser.memberId));
            parameters.put("related_type", Integer.toString(relatedType));
            parameters.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
            parameters.put("exclude_ids", loadedMemberIds);
            parameters.put("device_type", "1");
            parameters.put("device_token", deviceTokenValue);
        } catch(Exception e) {
            e.printStackTrace();
        }

        Bundle extra = new Bundle();
        extra.putBoolean("flag", refresh);
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, parameters, extra).setUserAgent(DeviceInfo.describeDevice());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    private void setupViews() {

        RelativeLayout headerBar = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // From KitKat the bar is made taller by the status bar height so its content sits below
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = headerBar.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerBar.setLayoutParams(params);
        }

        ((Button)headerBar.findViewById(R.id.btn_back)).setOnClickListener(this);

        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        int relatedType = getArguments().getInt("related_type");
        CompanyProfile queriedUser = (CompanyProfile)getArguments().getSerializable("cur_member");
        TextView tvTitle = ((TextView)getView().findViewById(R.id.tv_title));
        // The title uses 我 when the queried member is the signed-in member, otherwise the member's
        // name, and picks 粉丝 for related_type 1 and 关注 for any other value.
        tvTitle.setText(String.format("%s的%s",(queriedUser.memberId == app.member.memberId) ? "我" : queriedUser.name, relatedType == 1 ? "粉丝" : "关注"));

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Starts with no items; the first rows come through the endless-scroll listener.
        adapter = new FlexibleAdapter<FlexibleItem>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setDisplayHeadersAtStartUp(true).setAnimateChanges(true);

        // Adds the divider drawable only for related user rows, drawn over the item views.
        DividerBuilder divider = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.uc_item_related_user, 0, 1, 0, 0)
                .withDivider(R.drawable.v4_recyclerview_spliter)
                .withDrawOver(true);
        recyclerView.addItemDecoration(divider);

        int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Reserves headerHeight (60 dp) as the top bounce area where the refresh header lives.
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }
            @Override
            public int getVerticalOffset() {
                // Converts the first visible row into an absolute scroll offset by assuming a 60
                // dp header at position 0 and rows of 72 dp plus a 1 px divider. Example at
                // density 2: header 120 px, rows 145 px; row 3 with top at -10 px gives 10 + 120 +
                // 2·145 = 420. Integer.MIN_VALUE means no offset can be given.
                if(layoutManager.getItemCount() > 0 && getActivity() != null) {

                    View view = null;
                    int rowFirst = layoutManager.findFirstVisibleItemPosition();
                    if(rowFirst != -1) {
                        view = layoutManager.findViewByPosition(rowFirst);
                    }

                    if(view != null) {
                        int viewTop = layoutManager.getDecoratedTop(view);
                        int offsetY = -viewTop;

                        float bannerHeight = DisplayUtils.dpToPx(getActivity(), 60);
                        int itemHeight = DisplayUtils.dpToPx(getActivity(), 72) + 1;
                        float offsetSum = 0f;
                        switch (rowFirst) {
                            case 0:
                                offsetY += 0.5f;
                                break;
                            default:
                                offsetSum = bannerHeight + (rowFirst - 1) * itemHeight;
                                offsetY += (offsetSum + 0.5);
                                break;
                        }
                        return offsetY;
                    }
                }
                return Integer.MIN_VALUE;
            }
        });

        // Runs once after the first layout, when the RecyclerView has a real height for the bounds
        // calculation.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateListPadding();

                int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
                // Scrolls the 60 dp refresh header out of view so the list starts at the first
                // member row.
                recyclerView.scrollBy(0, headerHeight);
            }
        });

        // Add Overscroll To Refresh item
        overscrollRefreshItem = new OverscrollToRefreshItem(headerHeight);
        adapter.addScrollableHeader(overscrollRefreshItem);

        // The page size of 20 set here is the request_count each load asks for.
        adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);

    }

    /**
     * Sets the layout manager's scroll bounds from an estimated content height: 100 dp for header
     * and spare room plus one 72 dp + 1 px row for each item beyond two. Example at density 2 with
     * 5 items: 200 + 3·145 = 635 px; in a 500 px view the bottom bound is 135. In bounce state 3
     * the top bound is 0, otherwise it is headerHeight and the bottom bound is at least
     * headerHeight.
     */
    private void updateListPadding() {
        if(getActivity() == null)
            return;
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        int paddingBottom = headerHeight + DisplayUtils.dpToPx(getActivity(), 40);
        if(adapter.getCurrentItems().size() > 2) {
            paddingBottom += ((DisplayUtils.dpToPx(getActivity(), 72) + 1) * (adapter.getCurrentItems().size() - 2));
        }
        BounceLinearLayoutManager manager = ((BounceLinearLayoutManager)recyclerView.getLayoutManager());
        if(manager.getBounceState(2) == 3) {
            manager.setBounds(0, 0, 0, Math.max(0, paddingBottom - recyclerView.getHeight()));
        } else {
            manager.setBounds(0, headerHeight, 0, Math.max(headerHeight, paddingBottom - recyclerView.getHeight()));
        }
    }

    @Override
    public void onIndexChanged(int currentDirection, int currentState, int offset) {
        // State 3 starts a refresh; the same call may also update the header below when the
        // direction is 2.
        if(currentState == 3) {
            loadRelatedUsers(true);
        }
        if(currentDirection == 2) {
            overscrollRefreshItem.updateState(currentState, offset);
        }
    }

    @Override
    public void onLoadMore() {

        loadRelatedUsers(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.uc_related_user, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_back) {
            // Back pops the navigation stack only when the navigation fragment is present.
            NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if(navFragment != null) {
                navFragment.popBack(true);
            }
        }
    }
}
