/*
 * Lists search results of one type under a parent id for a keyword, all three read from the
 * fragment arguments. setupViews reads them, styles the header and builds the list with a bouncing
 * layout manager, then fetchCategories sends them in the request. The JSON array in the reply
 * becomes SearchRecordItem rows after a short delay. updateBounds keeps the bounce limit in step
 * with the row count after the first layout and after each refill, and the back button pops the
 * navigation stack.
 */
package com.ixmenia.search;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.IFlexible;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.ixmenia.database.DeviceToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索标签列表
 */
public class SearchCategoryResultFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the "type" argument; Bundle.getInt gives 0 when it is absent.
     */
    public int resultType; // 搜索类型
    /**
     * Read from the "parent_id" argument, 0 when absent.
     */
    public int parentId;   // 父标签id
    /**
     * Read with getString and no fallback, so it is null when the argument is missing; it is
     * passed to encode and to every row as it is.
     */
    public String keyword = null; // 关键字
    private RecyclerView recyclerView;
    public FlexibleAdapter<IFlexible> adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All setup, including the request, happens here because getView() is only available after
        // onCreateView.
        setupViews();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_category_result_fragment, container, false);
    }

    private void setupViews() {
        resultType = getArguments().getInt("type");
        parentId = getArguments().getInt("parent_id");
        keyword = getArguments().getString("keyword");

        RelativeLayout header = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // From KitKat on, the header grows by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(params);
        }

        Button btnBack = (Button)header.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Change animations are turned off below, so refreshed rows swap without a cross-fade.
        adapter = new FlexibleAdapter(null);
        adapter.setAnimationOnScrolling(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        DividerBuilder dividerBuilder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.search_record_item,0,1,0,0)
                .withEdge(false);
        recyclerView.addItemDecoration(dividerBuilder);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        final BounceLinearLayoutManager bounceLayoutManager = new BounceLinearLayoutManager(recyclerView);
        // Rows are assumed to be dpToPx(44) plus one pixel tall; with a 133 px pitch, position 3
        // and a decorated top of -10, the vertical offset is 399 + 10 = 409.
        bounceLayoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // 由首个可见项的位置估算纵向滚动偏移
                int count = bounceLayoutManager.getItemCount();
                if (count > 0) {
                    View child = null;
                    int position = bounceLayoutManager.findFirstVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        child = bounceLayoutManager.findViewByPosition(position);
                    }
                    if (child != null) {
                        int top = bounceLayoutManager.getDecoratedTop(child);
                        return (DisplayUtils.dpToPx(getActivity(),44.0F)+1) * position - top;
                    }
                }
                return Integer.MIN_VALUE;
            }
        });
        // The listener runs once, after the first layout, so updateBounds sees the real height.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounds();
            }
        });

        fetchCategories();
    }


    private void fetchCategories() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // With no network nothing is requested and no loading dialog is shown.
        if (NetworkUtil.isNetworkAvailable(getActivity()) == false) {
            return;
        }
        LoadingDialogFragment.showLoading(getActivity());

        DeviceToken deviceToken = DeviceToken.load();
        String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;

        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse o) {
                onResponse(o);
            }

            protected void onResponse(final HttpResponse response) {
                // The reply is ignored if the fragment has been detached, so no dialog or view is
                // touched.
                if (SearchCategoryResultFragment.this.getActivity() == null) {
                    return;
                }
                LoadingDialogFragment.dismissLoading(SearchCategoryResultFragment.this.getActivity());
                if (response.body != null && response.body.length() > 0) {
                    JSONArray jsonResults = JSON.parseArray(response.body);
                    final List<IFlexible> items = new ArrayList<>();
                    if (jsonResults != null && jsonResults.size() > 0) {
                        int size = jsonResults.size();
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonA = jsonResults.getJSONObject(i);
                            int catType = jsonA.getIntValue("type");
                            // Type 7 entries are skipped; unlike the keyword search, the entries
                            // are wrapped without setting "category_id".
                            if (catType == 7) {
                                continue;
                            }
                            items.add(new SearchRecordItem(jsonA, keyword));
                        }
                    }
                    // After 300 ms the list is replaced only if the fragment is still attached,
                    // then the bounce limit is recomputed.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SearchCategoryResultFragment.this.getActivity() == null) {
                                return;
                            }
                            adapter.updateDataSet(items);
                            updateBounds();
                        }
                    }, 300);
                }
            }
        };
        String fetchURL = app.getApiBaseUrl() + "api/MembershipAction/SearchCategoryWithType";
        HashMap params = new HashMap();
        params.put("keyword", MyApplication.encode(keyword));
        // The type and parent id are sent as decimal strings; missing arguments are sent as "0".
        params.put("type", Integer.toString(resultType));
        params.put("parent_id", Integer.toString(parentId));
        params.put("device_type", "1");
        params.put("device_token", deviceTokenString);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(fetchURL, params).setUserAgent(DeviceInfo.describeDevice());
        // The task runs on the parallel pool rather than the serial AsyncTask queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void updateBounds() {
        BounceHost host = (BounceHost) recyclerView.getLayoutManager();
        int paneHeight = recyclerView.getHeight();
        // The limit is zero whenever all rows fit in the pane, so the list then has no downward
        // scroll room.
        int bottomLimit = Math.max(0, adapter.getItemCount() * (DisplayUtils.dpToPx(getActivity(),44.0F) +1) - paneHeight);
        host.setBounds(0, 0, 0, bottomLimit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back : {
                // Back pops the navigation stack only when that fragment is found in the activity.
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if (navigationFragment != null) {
                    navigationFragment.popBack(true);
                }
            }
            break;
            default:break;
        }
    }

}
