/*
 * Shows the member's system messages, fetched from the server, in a RecyclerView with a bouncing
 * layout manager. setupViews runs from onActivityCreated and does the following: it sizes the
 * header for the status bar, wires the back button, sets a gradient background and an empty
 * FlexibleAdapter, gives the BounceLinearLayoutManager an offset provider, and then calls
 * loadMessages. loadMessages posts the member id and device token on a thread-pool HttpTask. Each
 * element of the JSON array it gets back becomes one MessageItem. After a short delay these items
 * replace the adapter data, the bounce range is recomputed and the list scrolls to its last row.
 */
package com.ixmenia.message;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageFragment extends Fragment implements View.OnClickListener {

    /**
     * Both fields are set in setupViews, so they stay null until onActivityCreated has run.
     */
    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;

    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // On API 19 and up the header grows by the status bar height, so a 48 px header with a 24
        // px status bar becomes 72 px; older versions keep the layout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = rlHeader.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(layoutParams);
        }
        Button btnBack = (Button) getView().findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // The list background is a top-to-bottom gradient between these two fixed colours, drawn
        // behind every row.
        int cl1 = Color.parseColor("#A0E9FF");
        int cl2 = Color.parseColor("#EECDB7");
        recyclerView.setBackground(DrawableUtils.createGradient(cl1, cl2, GradientDrawable.Orientation.TOP_BOTTOM));
        // The adapter starts with a null item list; rows only arrive later, through updateDataSet
        // in the response handler.
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // updateBounceRange reads the layout manager back through recyclerView.getLayoutManager()
        // and casts it to BounceLinearLayoutManager, so the list must end up using this type.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Vertical offset is Integer.MIN_VALUE while the layout manager's getItemCount() is not positive, and
        // horizontal offset is always Integer.MIN_VALUE. Every adapter item must be a MessageItem,
        // or the casts below fail.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getVerticalOffset() {
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    // When no row is visible, l is -1, child stays null and the loop below adds
                    // nothing.
                    int l = layoutManager.findFirstVisibleItemPosition();
                    View child = null;
                    if (l != -1) {
                        child = layoutManager.findViewByPosition(l);
                    }
                    // The offset is the heights of all items before index l minus getDecoratedTop(child).
                    // Example: l = 2 with items measuring 80 and 120 gives 200 - getDecoratedTop(child).
                    offset = -layoutManager.getDecoratedTop(child);
                    for (int i = 0; i < l; i++) {
                        MessageItem item = (MessageItem) adapter.getItem(i);
                        offset += item.measureItemHeight(getActivity());
                    }
                }
                return offset;
            }

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }
        });

        // Before the first layout pass recyclerView.getHeight() is 0, so the bounce range is first
        // computed here, once the real height is known.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layout passes do not
                // repeat the full height sum.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceRange();
            }
        });

        // The request starts only after the adapter and layout manager exist, because the response
        // handler uses both.
        loadMessages();
    }

    /**
     * Without a network connection nothing happens: no dialog is shown, no request is sent and the
     * list stays empty.
     */
    private void loadMessages() {
        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            LoadingDialogFragment.showLoading(getActivity());

            DeviceToken dt = DeviceToken.load();
            // With no stored DeviceToken the token is sent as an empty string, so the parameter is
            // always present.
            String deviceToken = "";
            if (dt != null) {
                deviceToken = dt.deviceToken;
            }
            HttpTask subtask = new HttpTask() {
                protected void handleResponse(HttpTask.HttpResponse hr) {
                    // handleResponse runs on the UI thread from onPostExecute. If the fragment has
                    // been detached by then (getActivity() is null), the response is dropped
                    // without touching the dialog or the list.
                    if(getActivity()!=null) {
                        LoadingDialogFragment.dismissLoading(getActivity());

                        final List<FlexibleItem> ftads = new ArrayList<>();
                        // A null or empty body, or an empty array, leaves ftads empty; that empty
                        // list still replaces the adapter data and clears the list.
                        if (hr.body != null && hr.body.length() > 0) {
                            final JSONArray jtads = JSON.parseArray(hr.body);
                            if (jtads != null && jtads.size() > 0) {
                                for (int i = 0; i < jtads.size(); ++i) {
                                    JSONObject jtad = jtads.getJSONObject(i);
                                    ftads.add(new MessageItem(jtad));
                                }
                            }
                        }

                        // After the 300 ms delay the runnable checks getActivity() again, because
                        // the fragment can detach while it waits.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                adapter.updateDataSet(ftads);
                                // The bounce range depends on the sum of item heights, so it has
                                // to be recomputed after the data set is replaced and before
                                // scrolling to the last row.
                                updateBounceRange();
                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            }
                        }, 300);
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };
            String url = myApplication.getApiBaseUrl() + "api/Message/GetSysMessages";
            HashMap<String, String> params = new HashMap<String, String>();
            // If reading the member id throws, the stack trace is printed and the request still
            // goes out with only the parameters put before the failure.
            try {
                params.put("member_id", Long.toString(myApplication.member.memberId));
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception x) {
                x.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params)
                    .setUserAgent(DeviceInfo.describeDevice());
            // Using the thread-pool executor lets this request run alongside other AsyncTasks
            // instead of queueing on the default serial executor.
            subtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
        }
    }

    /**
     * The maximum scroll is the summed row height minus the list height, floored at 0. Rows
     * totalling 1500 px in an 800 px list give 700; rows totalling 300 px give 0.
     */
    private void updateBounceRange() {
        int h = 0;
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            MessageItem item = (MessageItem) adapter.getItem(i);
            h += item.measureItemHeight(getActivity());
        }
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, Math.max(0, h - recyclerView.getHeight()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false, because the framework adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.message_fragment, container, false);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. It pops the navigation stack through popBack(true), and
        // does nothing if no navigation fragment is found.
        switch (v.getId()) {
            case R.id.btn_back:
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if (navigationFragment != null) {
                    navigationFragment.popBack(true);
                }
                break;
        }
    }
}
