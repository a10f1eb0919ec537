/*
 * Shows one level of a category tree fetched from the server, lets the user drill down into child
 * categories, and returns the chosen path to the caller. onActivityCreated reads the arguments and
 * binds the views, then setupViews configures the list and its bounce layout manager and requests
 * the first level. loadCategories posts a parent id and, after the response, replaces the adapter
 * contents with SelectCategoryItem rows and recomputes the scroll bounds. The categories list is
 * the shared selected path: item clicks append to it, backToCategory trims it, and the done button
 * stores it in the application's pendingExtras under fragmentTag before popping back.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCategoryFragment extends Fragment implements View.OnClickListener {
    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    @BindView(R.id.btn_done)
    public Button btnDone;
    @BindView(R.id.btn_back)
    public Button btnBack;

    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Selected path from the first chosen level down to the current choice; the last entry is the
     * current selection, and the row and header items read it to draw check marks and breadcrumbs.
     */
    public List<JSONObject> categories;
    /**
     * Returned unchanged in the result bundle so the caller can tell which request the selection
     * answers.
     */
    private int tag = 0;
    /**
     * Key under which the result bundle is stored in the application's pendingExtras.
     */
    private String fragmentTag;
    /**
     * Parent id for the first request made from setupViews.
     */
    private int rootId;

    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From API 19 on, the header is made taller by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // Starts with no items; loadCategories fills it later through updateDataSet.
        adapter = new FlexibleAdapter<>(null);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);
        DividerBuilder dividerBuilder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.sys_item_select_area, 0, 1, 0, DisplayUtils.dpToPx(getActivity(), 20.0F))
                .withEdge(true)
                .withDivider(R.drawable.v4_recyclerview_spliter).withDrawOver(true);

        mRecyclerView.addItemDecoration(dividerBuilder);
        adapter.setMode(2).setDisplayHeadersAtStartUp(true).setStickyHeaders(true).setAnimationOnScrolling(true);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(mRecyclerView);
        // Reports the current scroll position to the bounce manager; Integer.MIN_VALUE is returned
        // for the horizontal axis and when the list is empty.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                if (layoutManager.getItemCount() > 0) {
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    View view = firstVisibleItemPosition != RecyclerView.NO_POSITION ? layoutManager.findViewByPosition(firstVisibleItemPosition) : null;
                    int decoratedBottom = layoutManager.getDecoratedTop(view);
                    // Row heights are assumed fixed: 44dp for the first row and 48dp plus a 1px
                    // divider for every later row, the same sizes updateBounce uses.
                    float top = DisplayUtils.dpToPx(getActivity(), 44.0F);
                    int bottom = DisplayUtils.dpToPx(getActivity(), 48.0F) + 1;

                    if (firstVisibleItemPosition == 0) {
                        // For the first row the offset is how far its top has scrolled above the
                        // list; adding 0.5 before the int cast rounds to the nearest pixel.
                        return (int) (-decoratedBottom + 0.5f);
                    } else {
                        // Sums the heights of the rows above the visible one, then adds how far
                        // that row is scrolled off. Example at density 2: top 88, bottom 97; with
                        // position 3 at top -20 this gives 2*97 + 88 + 20 = 302.
                        return (int) ((firstVisibleItemPosition - 1) * bottom + top - decoratedBottom + 0.5f);
                    }
                }

                return Integer.MIN_VALUE;
            }
        });

        // Runs once after the first layout, when the list has a measured height; the listener
        // removes itself so later layouts do not call it again.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounce();
            }
        });

        loadCategories(rootId);
    }

    /**
     * Computes the total content height from the fixed row sizes and lets the list bounce only
     * past its real scroll range. Example at density 2 with 5 items: 88 + 97*4 = 476; a 400px list
     * gets a bottom bound of 76, and a taller list gets 0.
     */
    private void updateBounce() {
        int totalHeight = 0;

        if (adapter.getCurrentItems().size() > 0) {
            totalHeight = DisplayUtils.dpToPx(getActivity(), 44.0F) + (DisplayUtils.dpToPx(getActivity(), 48.0F) + 1) * (adapter.getCurrentItems().size() - 1);
        }

        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) mRecyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - mRecyclerView.getHeight()));
    }

    public void loadCategories(int parent_id) {
        /** 加载树状数据 */
        MyApplication application = (MyApplication) getActivity().getApplicationContext();

        // The loading dialog stays up from showLoading until the delayed runnable dismisses it, so
        // a call made while a request is pending, or while offline, returns without sending
        // anything.
        if (!NetworkUtil.isNetworkAvailable(getActivity()) || LoadingDialogFragment.isLoadingShowing(getActivity())) {
            return;
        }

        LoadingDialogFragment.showLoading(getActivity());

        DeviceToken deviceToken = DeviceToken.load();
        // With no stored token an empty device_token is sent.
        final String token = deviceToken == null ? "" : deviceToken.deviceToken;

        HttpTask task = new HttpTask() {
            // An empty body, a parse failure or an empty array all yield an empty list, which
            // still replaces the current rows. Every row shares one header item, so they form a
            // single section.
            protected void onResponse(HttpTask.HttpResponse response) {
                final List<FlexibleItem> items = new ArrayList<>();

                if (response.body != null && response.body.length() > 0) {
                    JSONArray dataArray = null;
                    try {
                        dataArray = JSON.parseArray(response.body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (dataArray != null && dataArray.size() > 0) {
                        SelectCategoryHeaderItem headerItem = new SelectCategoryHeaderItem(SelectCategoryFragment.this);
                        for (int i = 0; i < dataArray.size(); i++) {
                            JSONObject data = dataArray.getJSONObject(i);
                            SelectCategoryItem categoryItem = new SelectCategoryItem(SelectCategoryFragment.this, data, headerItem);
                            items.add(categoryItem);
                        }
                    }
                }

                // The 500 ms delay runs on the main thread; the null activity check skips the
                // update once the fragment is detached, and updateBounce runs after the new data
                // so the bounds match the new row count.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        LoadingDialogFragment.dismissLoading(getActivity());
                        adapter.updateDataSet(items);
                        updateBounce();
                    }
                }, 500);
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse o) {
                onResponse(o);
            }
        };

        String url = application.getApiBaseUrl() + "api/Category/GetTradeClassList";
        HashMap<String, String> postParams = new HashMap<>();
        try {
            postParams.put("parent_id", Integer.toString(parent_id));
            postParams.put("load_child_flag", "0");
            postParams.put("device_type", "1");
            postParams.put("device_token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, postParams).setUserAgent(DeviceInfo.describeDevice());
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // queueing on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
    }

    /**
     * Pops entries off the end of the path until the last one has category_id; if no entry
     * matches, the path ends up empty. It then reloads the list that contains that entry: the
     * children of the second-to-last entry, or parent 0 when one or no entries remain. Example:
     * path ids [1, 5, 9] and category_id 5 leave [1, 5] and load the children of 1.
     */
    public void backToCategory(int category_id) {
        while (categories != null && categories.size() > 0) {
            JSONObject object = categories.get(categories.size() - 1);
            if (object != null) {
                if (object.getIntValue("id") == category_id) {
                    break;
                }
            }
            categories.remove(categories.size() - 1);
        }

        int parent_id = 0;
        if (categories != null && categories.size() > 1) {
            JSONObject object = categories.get(categories.size() - 2);
            parent_id = object.getIntValue("id");
        }
        loadCategories(parent_id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments must be set before the fragment is attached; a missing categories list becomes
        // an empty one, so categories is never null after this.
        fragmentTag = getArguments().getString("fragment_tag");
        tag = getArguments().getInt("tag", 0);
        rootId = getArguments().getInt("root_id");
        categories = (List<JSONObject>) getArguments().getSerializable("categories");
        if (categories == null) {
            categories = new ArrayList<>();
        }

        // Binding has to happen before setupViews, which uses the bound buttons.
        ButterKnife.bind(this, getView());
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sys_select_category, container, false);
    }

    @Override
    public void onClick(View view) {
        // Back leaves without storing any result.
        if (view.getId() == R.id.btn_back) {
            /** 返回 */
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        } else if (view.getId() == R.id.btn_done) {
            /** 完成 */
            if (categories != null && categories.size() > 0) {
                MyApplication application = (MyApplication) getActivity().getApplicationContext();
                Bundle bundle = application.pendingExtras.getBundle(fragmentTag);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putSerializable("selectcategory", (Serializable) categories);
                bundle.putInt("tag", tag);
                application.pendingExtras.putBundle(fragmentTag, bundle);

                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                navigationFragment.popBack(true);
            }
        }
    }
}
