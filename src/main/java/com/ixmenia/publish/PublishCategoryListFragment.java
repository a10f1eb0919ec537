/*
 * Shows the sub-categories of the category passed in the fragment arguments as a bouncing list
 * fetched from the server. onActivityCreated runs setupViews, which sizes the header, sets the
 * title, builds the adapter, dividers and BounceLinearLayoutManager, and then calls
 * loadCategories. The HTTP response is parsed into CategoryListItem rows, and after a 500 ms delay
 * they replace the adapter data and the scroll bounds are recomputed. Both the bounds and the
 * offset reported to the layout manager assume every row is 48dp tall. The back button pops the
 * enclosing NavigationFragment.
 */
package com.ixmenia.publish;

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
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishCategoryListFragment extends Fragment
    implements View.OnClickListener
{
    /**
     * Created empty in setupViews and filled only when a category response arrives;
     * applyBounceLimits reads its current item count.
     */
    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;
    private RecyclerView recyclerView;
    private TextView titleView;

    /**
     * Sets the bottom scroll bound to the content height minus the visible height, never below 0.
     * Example at 3x density: 48dp is 144px, so 20 rows give 2880px; with a 2000px list the bound
     * is 880, while 5 rows (720px) give 0. The list must already have its height, and its layout
     * manager must be a BounceLinearLayoutManager or the cast throws.
     */
    private void applyBounceLimits() {
        int itemHeight = DisplayUtils.dpToPx(getActivity(), 48.0f);
        int totalHeight = adapter.getCurrentItems().size() * itemHeight;

        BounceLinearLayoutManager bounceLayoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
        bounceLayoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - recyclerView.getHeight()));
    }

    private void loadCategories() {
        MyApplication applicationContext = (MyApplication)getActivity().getApplicationContext();

        // With no network, no request is sent and the list stays empty.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) return;

        HttpTask httpTask = new HttpTask() {
            protected void handleResponse(HttpTask.HttpResponse httpResponse) {
                // An empty body or an empty array leaves the current list unchanged.
                if (httpResponse.body == null || httpResponse.body.length() <= 0) return;

                JSONArray categories = JSON.parseArray(httpResponse.body);
                if (categories == null || categories.size() <= 0) return;

                // Each JSON object becomes one row, in the server's order.
                final List items = new ArrayList<>();
                for(int i = 0; i < categories.size(); ++i) {
                    JSONObject categoryObj = categories.getJSONObject(i);
                    CategoryListItem drawerItem = new CategoryListItem(categoryObj);
                    items.add(drawerItem);
                }

                // updateDataSet must run before applyBounceLimits, because the bound is computed
                // from the adapter's item count.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateDataSet(items);
                        applyBounceLimits();
                    }
                }, 500 /* 500 ms */);
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse obj) {
                handleResponse(obj);
            }
        };

        String requestUrl = applicationContext.getApiBaseUrl() + "api/TradeLead/GetMyTradeClassList";
        // The "category" argument must be present; its "id" is sent as parent_id.
        JSONObject categoryObj = (JSONObject)getArguments().getSerializable("category");
        int categoryId = categoryObj.getIntValue("id");
        HashMap<String, String> requestParams = new HashMap<>();
        // If reading the member throws, the error is printed and the request is still sent with
        // only the parameters put before the failure.
        try {
            requestParams.put("member_id", Long.toString(applicationContext.member.memberId));
            requestParams.put("parent_id", Integer.toString(categoryId));
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest(requestUrl, requestParams)
                .setUserAgent(DeviceInfo.describeDevice());
        // The thread-pool executor lets this request run in parallel with other AsyncTasks instead
        // of queueing behind them.
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    /**
     * Uses getView(), so it must run after onCreateView has returned the layout.
     */
    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // On KitKat and later the header grows by the status bar height; its own children keep
        // their sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = rlHeader.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(layoutParams);
        }
        Button btnBack = (Button)rlHeader.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        JSONObject categoryObj = (JSONObject)getArguments().getSerializable("category");
        titleView = (TextView)getView().findViewById(R.id.tv_title);
        titleView.setText(categoryObj.getString("text"));

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

        // Dividers are applied only to rows of the common_item_value_right layout, with no edge
        // divider and none before the first row, drawn over the items.
        com.solbetec.flexibleadapter.decoration.DividerBuilder dividerBuilder = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity()).addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0).withEdge(false).showFirst(false).withDivider(R.drawable.v4_recyclerview_spliter).withDrawOver(true);
        recyclerView.addItemDecoration(dividerBuilder);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is the value returned when no offset is available; the
                // vertical offset falls back to it as well.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int finalY = Integer.MIN_VALUE;

                // Scroll offset of the first shown row, assuming rows of 48dp each
                if (layoutManager.getItemCount() > 0) {
                    int firstPos = layoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if (firstPos != RecyclerView.NO_POSITION) {
                        view = layoutManager.findViewByPosition(firstPos);
                    }
                    if (view != null) {
                        int viewTop = layoutManager.getDecoratedTop(view);
                        // Example: 48dp is 144px and the first visible position is 3 with its top
                        // at -40px, so the offset is 144 × 3 + 40 = 472 (the +0.5 rounds the
                        // result).
                        finalY = (int)(DisplayUtils.dpToPx(getActivity(), 48.0f) * firstPos - viewTop + 0.5f);
                    }
                }

                return finalY;
            }
        });
        // Before the first layout the list height is 0, so the bounds are computed on the first
        // global layout and the listener then removes itself so it runs once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need
                // the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                applyBounceLimits();
            }
        });
        loadCategories();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            // Without a navigation fragment in the activity, the button does nothing.
            if(navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publish_tradelead_category_list, container, false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved, so a recreated fragment sends the category request again.
        super.onSaveInstanceState(outState);
    }
}
