/*
 * Shows a contact list loaded once from the API when the views are set up, with bouncing scroll
 * but no refresh and no paging. Each contact object becomes a section header item followed by two
 * ContactItems. Both the offset provider and updateScrollRange rely on that fixed three-row
 * pattern (20dp, 48dp, 48dp) to turn positions into pixel heights. updateScrollRange runs after
 * the first layout and again after the data update.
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
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactFragment extends Fragment implements View.OnClickListener {

    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;

    /**
     * Builds the header, adapter and bounce layout manager, then starts the only load. Called from
     * onActivityCreated because it needs getView().
     */
    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        Button btnBack = (Button) getView().findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Headers are displayed from the start; the offset and bounds math count each header as a
        // row.
        adapter.setDisplayHeadersAtStartUp(true);
        BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // The offset from the top of the content is the first visible child's top, negated, plus
        // the heights of all rows before it. Example at density 2 (20dp = 40px, 48dp = 96px):
        // position 4 with top -10 adds 40 + 96 + 96 + 40 for positions 0 to 3, giving 282.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                if (layoutManager.getItemCount() <= 0)
                    return Integer.MIN_VALUE;
                View child;
                int position = layoutManager.findFirstVisibleItemPosition();
                child = position != -1 ? layoutManager.findViewByPosition(position) : null;
                int result = -layoutManager.getDecoratedTop(child);
                // Each contact takes three rows: a 20dp header and two 48dp items
                for (int i = 0; i < position; i++) {
                    if (i % 3 == 0) {
                        result += DisplayUtils.dpToPx(getActivity(), 20.0f);
                    } else {
                        result += DisplayUtils.dpToPx(getActivity(), 48.0f);
                    }
                }
                return result;
            }
        });
        // Runs once after the first layout, when getHeight() is known. Before the data arrives the
        // item count is 0, so the bottom bound is 0.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateScrollRange();
            }
        });
        loadContacts();
    }

    /**
     * Each group of three items counts as 116dp (20 + 48 + 48), and integer division drops any
     * partial group. Example: 9 items at density 2 give 3*232 = 696px, so a 600px view gets a
     * bottom bound of 96 and any view of 696px or more gets 0.
     */
    private void updateScrollRange() {
        int itemCount = adapter.getItemCount();
        int rowCount = itemCount / 3;
        int totalHeight = DisplayUtils.dpToPx(getActivity(), 116.0f) * rowCount;
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - recyclerView.getHeight()));
    }

    /**
     * Shows the loading dialog and fetches the contacts once. Without network nothing is
     * requested, no dialog appears and the list stays empty.
     */
    private void loadContacts() {
        MyApplication appContext = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            LoadingDialogFragment.showLoading(getActivity());
            DeviceToken token = DeviceToken.load();
            final String deviceToken = token == null ? "" : token.deviceToken;
            HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse response) {
                    if (getActivity() != null) {
                        // The dialog is dismissed only while the fragment is attached; a response
                        // that arrives after detaching changes nothing.
                        LoadingDialogFragment.dismissLoading(getActivity());
                        final List<FlexibleItem> items = new ArrayList<>();
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray array = JSON.parseArray(response.body);
                            if (array != null && array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    // Each contact gets one header with empty strings and a 20dp
                                    // height, shared by the two ContactItems built from the same
                                    // JSON object. This gives the header-plus-two-rows pattern
                                    // that the offset and bounds math expect.
                                    CommonSectionHeaderItem letterItem = new CommonSectionHeaderItem("", "", DisplayUtils.dpToPx(getActivity(), 20.0f), 0);
                                    JSONObject json = array.getJSONObject(i);
                                    for (int j = 0; j < 2; j++) {
                                        items.add(new ContactItem(letterItem, json));
                                    }
                                }
                            }
                        }
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Attachment is checked again because the fragment can detach
                                // during the 300ms delay.
                                if (getActivity() == null) {
                                    return;
                                }
                                adapter.updateDataSet(items);
                                updateScrollRange();
                            }
                        }, 300L);
                    }
                }
            };
            String url = String.format("%sapi/Employee/GetSalesmans", appContext.getApiBaseUrl());
            HashMap<String, String> params = new HashMap<>();
            // If member is null the first put throws and is caught, and the request is sent with
            // an empty parameter map.
            try {
                params.put("member_id", Long.toString(appContext.member.memberId));
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sys_contact_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    /**
     * Back pops through the activity's NavigationFragment when one is present.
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
