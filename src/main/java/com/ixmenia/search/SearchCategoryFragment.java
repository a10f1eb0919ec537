/*
 * Shows category search results for a keyword taken from the fragment arguments. Once the activity
 * exists, setupHeader reads the keyword and styles the header, then setupList builds the list and
 * starts the request. setupHeader must run first, because the request sends the keyword it sets.
 * The JSON array in the reply becomes SearchRecordItem rows after a short delay. updateBounds
 * recomputes the bounce limit after the first layout and after each refill, and the back button
 * pops the navigation stack.
 */
package com.ixmenia.search;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.ixmenia.database.DeviceToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索分类
 */
public class SearchCategoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in setupHeader to the "keyword" argument, or "" when that argument is absent; used for
     * the title, the request and each row.
     */
    public String keyword = null;
    private RecyclerView recyclerView;
    /**
     * Starts with no items; it is filled only by the delayed runnable after a non-empty reply.
     */
    public FlexibleAdapter<IFlexible> adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point onCreateView has returned the inflated layout, so getView() inside both
        // setup methods is not null.
        super.onActivityCreated(savedInstanceState);

        setupHeader();
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_category_fragment, container, false);
    }

    private void setupHeader() {
        // containsKey is checked so a missing argument yields "" instead of null; the title test
        // and the request then see an empty keyword.
        if (getArguments().containsKey("keyword")) {
            keyword = getArguments().getString("keyword");
        } else {
            keyword = "";
        }

        RelativeLayout header = (RelativeLayout)getView().findViewById(R.id.rl_header);

        // From KitKat on, the header grows by the status bar height, so its total height is the
        // layout value plus that height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(params);
        }

        TextView title = (TextView)header.findViewById(R.id.tv_search);
        if (keyword != null && keyword.length() > 0) {
            // A non-empty keyword is shown after the search prefix; an empty one shows the prompt
            // text instead.
            title.setText(String.format("搜索%s", keyword));
        } else {
            title.setText("请输入关键词");
        }
        Button btnBack = (Button)header.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        RelativeLayout searchBox = (RelativeLayout)header.findViewById(R.id.rl_search);
        int clr = ContextCompat.getColor(getActivity(),R.color.material_translucent_white_200);
        // The search box background is a rounded rectangle with 6 dp corners, filled with the
        // translucent white colour.
        Drawable drawable = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(getActivity(),6.0F), clr);
        searchBox.setBackground(drawable);

        ImageView ivSearch = (ImageView)header.findViewById(R.id.iv_search);
        Drawable dr = ContextCompat.getDrawable(getActivity(),R.drawable.shop_nav_search);
        // SRC_IN keeps the icon's shape but replaces its colour with the tint.
        dr.setColorFilter(ContextCompat.getColor(getActivity(),R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
        ivSearch.setImageDrawable(dr);
    }

    private void setupList() {
        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Change animations are turned off below, so refreshed rows swap without a cross-fade
        // while scroll-in animation stays on.
        adapter = new FlexibleAdapter(null);
        adapter.setAnimationOnScrolling(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Dividers are added only to rows using the search_record_item layout, and withEdge(false)
        // keeps them off the list edges.
        DividerBuilder dividerBuilder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.search_record_item,0,1,0,0)
                .withEdge(false);
        recyclerView.addItemDecoration(dividerBuilder);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        final BounceLinearLayoutManager bounceLayoutManager = new BounceLinearLayoutManager(recyclerView);
        bounceLayoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                // This provider never reports a horizontal offset; it returns Integer.MIN_VALUE on
                // every call.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // 由首个可见项的位置估算纵向滚动偏移
                int count = bounceLayoutManager.getItemCount();
                if (count > 0) {
                    View child = null;
                    // The offset assumes every row is dpToPx(44) plus one pixel tall, so it is
                    // only an estimate when rows differ in height.
                    int position = bounceLayoutManager.findFirstVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        child = bounceLayoutManager.findViewByPosition(position);
                    }
                    if (child != null) {
                        int top = bounceLayoutManager.getDecoratedTop(child);
                        // Example: if dpToPx(44) is 132, the row pitch is 133; with position 2 and
                        // a decorated top of -40 the result is 133*2 - (-40) = 306.
                        return (DisplayUtils.dpToPx(getActivity(),44.0F)+1) * position - top;
                    }
                }
                return Integer.MIN_VALUE;
            }
        });
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so updateBounds runs once after
                // the first layout, when getHeight() has a real value.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounds();
            }
        });

        // The request starts only after the adapter and layout manager are in place, because its
        // reply writes to both.
        fetchSearchResults();
    }

    private void updateBounds() {
        BounceHost host = (BounceHost) recyclerView.getLayoutManager();
        int paneHeight = recyclerView.getHeight();
        // Example: 20 rows at a 133 px pitch in a 1800 px pane gives 2660 - 1800 = 860; with 5
        // rows, 665 - 1800 is negative and clamps to 0.
        int bottomLimit = Math.max(0, adapter.getItemCount() * (DisplayUtils.dpToPx(getActivity(),44.0F) +1) - paneHeight);
        host.setBounds(0, 0, 0, bottomLimit);
    }

    private void fetchSearchResults() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // With no network the method returns before the loading dialog opens, so the list stays
        // empty and no dialog is left showing.
        if (NetworkUtil.isNetworkAvailable(getActivity()) == false) {
            return;
        }
        LoadingDialogFragment.showLoading(getActivity());

        DeviceToken deviceToken = DeviceToken.load();
        // With no stored token, an empty string is sent in its place.
        String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;

        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse o) {
                onResponse(o);
            }

            protected void onResponse(final HttpResponse response) {
                // A null activity means the fragment has been detached, so the reply is dropped
                // before any dialog or view call.
                if (SearchCategoryFragment.this.getActivity() == null) {
                    return;
                }
                LoadingDialogFragment.dismissLoading(SearchCategoryFragment.this.getActivity());
                // An empty or null body leaves the list unchanged, but the loading dialog above
                // has already been dismissed.
                if (response.body != null && response.body.length() > 0) {
                    JSONArray jsonResults = JSON.parseArray(response.body);
                    final List<IFlexible> items = new ArrayList<>();
                    if (jsonResults != null && jsonResults.size() > 0) {
                        int size = jsonResults.size();
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonA = jsonResults.getJSONObject(i);
                            int catType = jsonA.getIntValue("type");
                            // Entries whose "type" is 7 are skipped; a missing "type" reads as 0
                            // and is kept.
                            if (catType == 7) {
                                continue;
                            }
                            // Every kept entry gets "category_id" set to 0 before it is wrapped in
                            // a row.
                            jsonA.put("category_id", 0);
                            items.add(new SearchRecordItem(jsonA, keyword));
                        }
                    }
                    // The list is replaced after 300 ms, and the runnable checks attachment again
                    // because the fragment may detach during the delay.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SearchCategoryFragment.this.getActivity() == null) {
                                return;
                            }
                            adapter.updateDataSet(items);
                            // The row count has changed, so the bounce limit is recomputed for the
                            // new list length.
                            updateBounds();
                        }
                    }, 300);
                }
            }
        };
        String fetchURL = app.getApiBaseUrl() + "api/MembershipAction/SearchCategoryWithKeyword";
        HashMap params = new HashMap();
        // The keyword passes through MyApplication.encode before it is sent.
        params.put("keyword", MyApplication.encode(keyword));
        params.put("device_type", "1");
        params.put("device_token", deviceTokenString);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(fetchURL, params).setUserAgent(DeviceInfo.describeDevice());
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back : {
                // The navigation fragment is looked up in the hosting activity; if it is absent,
                // the click does nothing.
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
