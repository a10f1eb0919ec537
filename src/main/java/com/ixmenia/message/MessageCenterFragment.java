/*
 * Lists the signed-in member's conversations: a fixed official-account entry first, then pages of
 * chatted members fetched from the server as the user scrolls. initViews sets up the header,
 * adapter, dividers and bounce layout manager, then turns on endless scrolling, so the adapter
 * calls onLoadMore, which runs loadChatedMembers. Each request excludes members already listed and
 * asks for one page. The response is appended after a short delay and the scroll bounds are
 * recomputed by updateBounceRange. Both the bounds and the bounce offset assume every row is 64dp
 * plus a 1px divider.
 */
package com.ixmenia.message;

import android.app.Fragment;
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
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageCenterFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener {
    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> centerAdapter;

    private void initViews() {
        //容器（header）的高度加上系统状态条的高度
        RelativeLayout header = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // On KitKat and later, the header's own height grows by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(layoutParams);
        }

        Button btnBack = (Button)getView().findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // The adapter starts with the single built-in service item, so position 0 holds that
        // entry.
        centerAdapter = new FlexibleAdapter<>(buildServiceItems());
        recyclerView.setAdapter(centerAdapter);
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemDecoration decoration = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.message_center_item, 0, 1, 0, 0)
                .withDivider(R.drawable.v4_recyclerview_spliter)
                .withEdge(true);
        recyclerView.addItemDecoration(decoration);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Uses a fixed row height of 64dp plus 1px for the divider, with expected top =
                // position × row height. Example: at density 3 a row is 193px. If item 4 is first
                // visible with its top at -50, the offset is 772 - (-50) = 822.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getChildCount() > 0) {
                    int firstVisiblePoition = layoutManager.findFirstVisibleItemPosition();
                    View firstVisibleView = firstVisiblePoition == -1 ? null : layoutManager.findViewByPosition(firstVisiblePoition);
                    int realTop = layoutManager.getDecoratedTop(firstVisibleView);
                    int height = DisplayUtils.dpToPx(getActivity(), 64.0F) + 1;
                    int expectedTop = firstVisiblePoition * height;
                    offset = expectedTop - realTop;
                }
                return offset;
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so the range is set only after the first measured layout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //测量布局后才设置 RecyclerView 的滚动范围
                updateBounceRange();
            }
        });

        // Pages hold 20 items, with a LoadMoreItem as the loading row. The adapter asks for more
        // through onLoadMore, and loading at the top is switched off.
        centerAdapter.setEndlessScrollEnabled(true)
                .setEndlessPageSize(20)
                .setEndlessScrollListener(this, new LoadMoreItem())
                .setTopEndless(false);
    }

    /**
     * Builds the one local entry for the official account, with member_id 0 and fixed name and
     * preview text.
     */
    private List<FlexibleItem> buildServiceItems() {
        List<FlexibleItem> services = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("member_name", "示例系统官方账号");
        jsonObject.put("latest_message", "点此查看示例系统信息");
        jsonObject.put("member_id", 0);
        services.add(new MessageCenterItem(jsonObject));
        return services;
    }

    private void updateBounceRange() {
        // Assumes every item is 64dp plus a 1px divider, as getVerticalOffset does. The bottom
        // bound is total height minus view height, clamped at 0. Example: 10 rows of 193px make
        // 1930px, which in a 1500px view gives 430.
        int height = DisplayUtils.dpToPx(getActivity(), 64.0F) + 1;
        int outterHeight = centerAdapter.getItemCount() * height;
        int viewHeight = recyclerView.getHeight();
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, Math.max(0, outterHeight - viewHeight));
    }

    private void loadChatedMembers() {
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            // Offline, the pending load is completed with an empty batch and the bounds are
            // refreshed.
            centerAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            updateBounceRange();
            return;
        }

        String ids = "";
        // Starts at 1 to skip the official-account entry, and the instanceof check skips other
        // rows such as the load-more item. Ids are joined with commas and the trailing comma
        // dropped: members 12 and 7 give "12,7", and with none, "0" is sent.
        for (int i = 1; i < centerAdapter.getItemCount(); i++) {
            if (centerAdapter.getItem(i) instanceof MessageCenterItem) {
                MessageCenterItem centerItem = (MessageCenterItem) centerAdapter.getItem(i);
                ids += String.format("%d,", centerItem.memberJson.getIntValue("member_id"));
            }
        }
        final String param_exclude_ids = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";

        DeviceToken deviceToken = DeviceToken.load();
        final String token = deviceToken == null ? "" : deviceToken.deviceToken;
        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse response) {
                onResponse(response);
            }

            protected void onResponse(HttpResponse response) {
                if (getActivity() == null)
                    return;

                // items stays empty on a missing body or a parse error, but is still passed on so
                // the load-more request is completed.
                final List<FlexibleItem> items = new ArrayList<>();
                if (response.body != null && response.body.length() > 0) {
                    JSONArray chatedMembers = null;
                    try {
                        chatedMembers = JSON.parseArray(response.body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (chatedMembers != null && chatedMembers.size() > 0) {
                        for (int i = 0; i < chatedMembers.size(); i++) {
                            JSONObject jsonObject = chatedMembers.getJSONObject(i);
                            items.add(new MessageCenterItem(jsonObject));
                        }
                    }
                }

                // Appending waits 300 ms. The activity is checked again because the fragment can
                // lose it during the delay.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        centerAdapter.onLoadMoreComplete(items);
                        updateBounceRange();
                    }
                }, 300);
            }
        };

        // Uses the web base URL rather than the API base URL, and request_count carries the
        // adapter's page size.
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(
                app.getWebBaseUrl() + "api/Membership/GetChatedMembers",
                new HashMap<String, String>() {
                    {
                        try {
                            put("member_id", Long.toString(app.member.memberId));
                            put("exclude_ids", param_exclude_ids);
                            put("request_count", Integer.toString(centerAdapter.getEndlessPageSize()));
                            put("device_type", "1");
                            put("device_token", token);
                        } catch (Exception
                                e) {
                            e.printStackTrace();
                        }
                    }
                }).setUserAgent(DeviceInfo.describeDevice());

        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void onLoadMore() {
        loadChatedMembers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().
                    findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_center_fragment, container, false);
    }
}
