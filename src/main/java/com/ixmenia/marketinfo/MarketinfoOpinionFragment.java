/*
 * Shows one opinion with its comment list and a comment input, using three API calls on
 * AsyncTask's thread pool: GetCommentDetail for the opinion itself, GetOpinionComments for pages
 * of comments, and SendComment for a new comment. onActivityCreated runs initViews and then
 * setupRecyclerView; initViews fills the shared opinion field from the arguments, and
 * setupRecyclerView builds the adapter and bounce layout manager and then loads the detail.
 * Pulling past the top or reaching the list end calls loadComments, through onIndexChanged and
 * onLoadMore. After each data change, updateListPadding recomputes the layout manager's bounds
 * from the measured item heights. The input layer is opened from the rate button and closed when
 * the keyboard hides.
 */
package com.ixmenia.marketinfo;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.KeyboardVisibilityWatcher;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment is its own listener for text edits, clicks, keyboard visibility, endless scrolling
 * and bounce index changes, so every callback works on the fields below.
 */
public class MarketinfoOpinionFragment extends Fragment implements TextWatcher,View.OnClickListener, KeyboardVisibilityWatcher.KeyboardListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {

    /**
     * Set from the arguments in initViews and replaced by the parsed body in loadOpinionDetail;
     * its id, article_id and remark_count are read when loading and sending comments.
     */
    public JSONObject opinion;
    /**
     * The loops in this class scan positions 1 through getItemCount()-2, leaving out the first and
     * last positions.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    public RecyclerView recyclerView;
    /**
     * Built with the same 60dp top margin given to the bounce callback, and updated from
     * onIndexChanged and the reset response.
     */
    public OverscrollToRefreshItem refreshItem;
    private Button sendButton;
    private EditText inputEditText;
    /**
     * Made visible by the rate button; it is hidden again only in onKeyboardHidden.
     */
    private FrameLayout inputLayer;

    /**
     * With reset true it asks for the first page, sending exclude_ids "0"; otherwise it sends the
     * ids of the comments already listed, so the server can return the next page. Offline, a reset
     * ends the pull and a load-more ends the endless load with no items.
     */
    private void loadComments(final boolean reset){
        final MyApplication myApp = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {

            String excludeIds = "";

            if (reset){
                excludeIds = "0";
            }
            else{

                // Builds a comma list of the ids of option items already shown; for ids 5 and 9
                // the loop gives "5,9," and the trim below gives "5,9".
                for (int i=1; i < adapter.getItemCount()-1; i++){
                    FlexibleItem headerItem = adapter.getItem(i);
                    if (headerItem instanceof MarketinfoOptionItem){
                        excludeIds += String.format("%d,",((MarketinfoOptionItem)headerItem).itemData.getIntValue("id"));
                    }
                }

                // Drops the trailing comma; with no option items the parameter falls back to "0",
                // so it is never sent empty.
                if (excludeIds.length() > 0){
                    excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
                }
                else{
                    excludeIds = "0";
                }
            }


            String deviceToken;

            DeviceToken deviceTokenObj = DeviceToken.load();

            // With no stored token an empty string is sent.
            deviceToken = deviceTokenObj == null ? "":deviceTokenObj.deviceToken;

            // Filled in handleResponse and handed to the adapter from the delayed runnables.
            final ArrayList<FlexibleItem> items = new ArrayList<>();

            HttpTask getOptionTask = new HttpTask(){

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }

                private void handleResponse(HttpResponse httpResponse){

                    // A response that arrives after the fragment has lost its activity is dropped.
                    if (getActivity() != null) {
                        Bundle headers = httpResponse.headers;
                        // This reads the flag key that loadComments sets from reset in the request
                        // context, so true means the reset path.
                        final boolean isLoadMore = headers.getBoolean("flag");
                        // Any non-empty body counts; an array that parses to null or empty adds no
                        // items.
                        final boolean hasMore = httpResponse.body != null && httpResponse.body.length() > 0;

                        if (hasMore) {

                            JSONArray options = JSON.parseArray(httpResponse.body);

                            if (options != null && options.size() > 0) {
                                for (int i = 0; i < options.size(); i++) {
                                    JSONObject option = options.getJSONObject(i);
                                    MarketinfoOptionItem optionItem = new MarketinfoOptionItem(option);
                                    items.add(optionItem);
                                }
                            }
                        }

                        // Reset path: releases the layout manager's bounce at index 2, the index
                        // that onIndexChanged forwards to refreshItem, and sets the refresh item
                        // to state 4 before any data change.
                        if (isLoadMore) {

                            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
                            layoutManager.releaseBounce(2);

                            refreshItem.updateState(4, 0);

                            // An empty reset response leaves the current list in place; only a
                            // non-empty one replaces the data set.
                            if (items != null && items.size() > 0) {

                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.updateDataSet(items);
                                        updateListPadding();
                                    }
                                }, 300);
                            }
                        }
                        else {

                            // Load-more path: onLoadMoreComplete is called even with an empty
                            // list, which ends the endless load. Padding is recomputed because the
                            // content height changed.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.onLoadMoreComplete(items);
                                    updateListPadding();
                                }
                            },300);
                        }
                    }
                }
            };

            String requestUrl = myApp.getApiBaseUrl() + "api/MarketInfo/GetOpinionComments";

            HashMap<String,String> params = new HashMap<String,String>();

            try {
                // The id is read as an int and sent as its decimal string.
                params.put("opinion_id",Long.toString(opinion.getIntValue("id")));
                // The page size is the 20 set in setupRecyclerView.
                params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                params.put("exclude_ids",excludeIds);
                params.put("device_type","1");
                params.put("device_token",deviceToken);
            }
            catch (Exception e){
                // If a put throws, the request still goes out with the keys added so far.
                e.printStackTrace();
            }

            // Carries reset with the request under the key the response handler reads back.
            Bundle ctx = new Bundle();
            ctx.putBoolean("flag", reset);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(requestUrl,params,ctx)
                    .setUserAgent(DeviceInfo.describeDevice());

            // On the thread pool executor this request can run in parallel with the detail and
            // send requests.
            getOptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);

        }
        else if (reset){

            // Offline, the pull is still ended. It is posted because the refresh starts inside
            // the layout manager's bounce callback, which holds the bound only after it returns.
            refreshItem.endRefresh(recyclerView);
        }
        else {
            // Offline load-more completes with an empty page so the load-more item does not stay
            // pending.
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            updateListPadding();
        }
    }

    /**
     * Accepts the opinion argument either as a HashMap, wrapped in a JSONObject, or as a
     * JSONObject. Any other type or a missing value shows a toast and finishes the activity.
     */
    private void initViews(){

        Serializable data = getArguments().getSerializable("opinion");

        if (data != null) {
            if (data instanceof HashMap) {
                opinion = new JSONObject((HashMap<String,Object>)data);
            }
            else if (data instanceof JSONObject){
                opinion = (JSONObject)data;

            }
        }

        if (opinion == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        else {

            RelativeLayout headerLayer = (RelativeLayout)getView().findViewById(R.id.rl_header);

            // From KitKat the header grows by the status bar height; for example a 56px header
            // with a 24px status bar becomes 80px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams headerLayerParams = headerLayer.getLayoutParams();
                int statusBarHeight = DisplayUtils.getStatusBarHeight(getActivity());
                headerLayerParams.height += statusBarHeight;
                headerLayer.setLayoutParams(headerLayerParams);
            }

            Button backBtn = (Button)headerLayer.findViewById(R.id.btn_back);

            backBtn.setOnClickListener(this);

            LinearLayout rateLayout = (LinearLayout)getView().findViewById(R.id.ll_rate);

            rateLayout.setOnClickListener(this);
            // White rounded background with a 15dp corner radius.
            rateLayout.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(),15), Color.WHITE));

            inputLayer = (FrameLayout) getView().findViewById(R.id.inputer_layer);

            inputLayer.setOnClickListener(this);

            inputEditText = (EditText) getView().findViewById(R.id.edt_inputer);

            // afterTextChanged uses this to enable or disable the send button.
            inputEditText.addTextChangedListener(this);

            Button cancelBtn = (Button) inputLayer.findViewById(R.id.btn_cancel);

            cancelBtn.setOnClickListener(this);

            sendButton = (Button) inputLayer.findViewById(R.id.btn_send);

            sendButton.setOnClickListener(this);

            int c1 = ContextCompat.getColor(getActivity(), R.color.material_color_grey_800);
            int c2 = ContextCompat.getColor(getActivity(), R.color.light_gray);

            // One color state list is shared by the send and cancel buttons.
            ColorStateList colorStateList = DrawableUtils.createColorStateList(c1, Color.BLACK, c2);

            sendButton.setTextColor(colorStateList);
            cancelBtn.setTextColor(colorStateList);

            // Watches keyboard visibility on the input layer so that onKeyboardHidden can close
            // it.
            KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.install(inputLayer);
            watcher.addListener(this);
        }
    }

    /**
     * Sets up the list, the bounce layout manager and its offset provider, the header items and
     * the endless loading, then loads the opinion detail. It reads opinion through
     * loadOpinionDetail, so it runs after initViews.
     */
    private void setupRecyclerView()
    {
        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Starts with no items; the header items are added below.
        adapter = new FlexibleAdapter<FlexibleItem>(null);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        DividerBuilder dividerBuilder = new DividerBuilder(getActivity()).addItemViewType(R.layout.marketinfo_opinion_item,0,1,0,0)

                                            .withEdge(false);

        recyclerView.addItemDecoration(dividerBuilder);

        SimpleItemAnimator anim = (SimpleItemAnimator)recyclerView.getItemAnimator();
        // 热更新adapter时禁用change animtion
        anim.setSupportsChangeAnimations(false);

        // The same 60dp is used for the bounce callback, the refresh item, the first scroll and
        // the top bound in updateListPadding.
        int topMargin = DisplayUtils.dpToPx(getActivity(),60);

        final BounceLinearLayoutManager  layoutManager = new BounceLinearLayoutManager(recyclerView);

        layoutManager.setBounceCallback(this,0,topMargin,0,0);

        // Reports how far the content has scrolled, computed from item heights because a
        // RecyclerView gives no direct scroll position.
        layoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is returned when no offset is reported.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {

                // Stays Integer.MIN_VALUE when the list is empty or the first visible view cannot
                // be found.
                int offsetY=Integer.MIN_VALUE;

                View itemView = null;

                if (layoutManager.getItemCount() > 0) {
                    int firstVisibieItemPosition = layoutManager.findFirstVisibleItemPosition();

                    if (firstVisibieItemPosition != -1) {
                        itemView = layoutManager.findViewByPosition(firstVisibieItemPosition);
                    }

                    if (itemView != null) {

                        int currentTop = layoutManager.getDecoratedTop(itemView);
                        int optionItemMergedHeight = DisplayUtils.dpToPx(getActivity(),60);

                        // At position 0 the offset is how far that item's top is above the list
                        // top. Otherwise it is 60dp plus that distance plus the heights of items 1
                        // through first-1. For example, at density 2 with first visible position
                        // 3, top -20 and two 100px option items, the offset is 120 + 20 + 101 +
                        // 101 = 342.
                        if (firstVisibieItemPosition == 0) {
                            offsetY = -currentTop;
                        }
                        else {
                            offsetY = optionItemMergedHeight - currentTop;

                            for (int i=1; i < firstVisibieItemPosition; i++){
                                FlexibleItem headerItem = adapter.getItem(i);
                                if (headerItem instanceof MarketinfoOptionItem){

                                    // Each option item counts one pixel over its measured height;
                                    // updateListPadding adds the same extra pixel.
                                    offsetY += ((MarketinfoOptionItem)headerItem).measureHeight(getActivity()) + 1;
                                }
                                else if (headerItem instanceof MarketinfoOptionHeaderItem)
                                    offsetY += ((MarketinfoOptionHeaderItem) headerItem).measureHeight(getActivity());
                            }
                        }
                    }
                }

                return offsetY;
            }
        });

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

        int screen_height = dm.heightPixels;

        int actionBarHeight = DisplayUtils.dpToPx(getActivity(),64);

        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The list fills the screen height minus 64dp.
        layoutParams.height = screen_height - actionBarHeight;

        // One-shot listener, removed on its first call, so the padding and the first scroll run
        // only once, after the list has a real height.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateListPadding();

                int topMargin = DisplayUtils.dpToPx(getActivity(),60);
                // Scrolls the content down by the 60dp top margin on first layout.
                recyclerView.scrollBy(0,topMargin);
            }
        });

        // The option header goes in before the refresh item.
        adapter.addScrollableHeader(new MarketinfoOptionHeaderItem(this));

        refreshItem = new OverscrollToRefreshItem(topMargin);

        adapter.addScrollableHeader(refreshItem);
        // Endless loading fetches 20 items per page, only at the bottom, and calls onLoadMore with
        // a LoadMoreItem shown while it loads.
        adapter.setEndlessScrollEnabled(true)
                .setEndlessPageSize(20)
                .setEndlessScrollListener(this, new LoadMoreItem())
                .setTopEndless(false);

        // The comment list itself is loaded only through onIndexChanged and onLoadMore.
        loadOpinionDetail();
    }

    /**
     * Fetches the full opinion by GET and replaces the opinion field with it. Offline, nothing is
     * requested and the loading dialog is not shown.
     */
    private void loadOpinionDetail(){

        final MyApplication myApp = (MyApplication)getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(getActivity())) {

            // Shows the loading dialog only if none is already showing.
            if (!LoadingDialogFragment.isLoadingShowing(getActivity())) {
                LoadingDialogFragment.showLoading(getActivity());
            }

            long opinionId = opinion.getLong("id");

            String deviceToken;

            DeviceToken deviceTokenObj = DeviceToken.load();

            deviceToken = deviceTokenObj == null ? "":deviceTokenObj.deviceToken;

            HttpTask getOrderDetailTask = new HttpTask(){

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }

                private void handleResponse(HttpResponse httpResponse) {

                    if (getActivity() != null) {
                        // The dialog is dismissed before the body is checked, so an empty response
                        // also closes it.
                        LoadingDialogFragment.dismissLoading(getActivity());

                        if (httpResponse.body != null && httpResponse.body.length() > 0) {
                            // The parsed object replaces opinion entirely, so keys missing from
                            // the response are gone afterwards.
                            opinion = JSON.parseObject(httpResponse.body);

                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes adapter position 1 after 400ms and then recomputes
                                    // the bounds.
                                    adapter.notifyItemChanged(1);
                                    updateListPadding();
                                }
                            }, 400);
                        }
                    }
                }
            };

            String requestUrl = myApp.getApiBaseUrl() + "api/MarketInfo/GetCommentDetail";

            HashMap<String,String> params = new HashMap<String,String>();

            try {

                // Reads the member id from the application's member object.
                params.put("member_id",Long.toString(myApp.member.memberId));
                params.put("comment_id",Long.toString(opinionId));
                params.put("device_type","1");
                params.put("device_token",deviceToken);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(requestUrl,params)
                    .setPost(false)
                    .setUserAgent(DeviceInfo.describeDevice());

            getOrderDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
        }
    }

    /**
     * Computes the content height as 60dp plus 40dp plus the measured heights of positions 1
     * through count-2, and sets the layout manager bounds from it. For example, at density 2 with
     * two 300px option items this is 120 + 80 + 301 + 301 = 802; with a list height of 1000 the
     * bottom bound is max(120, -198) = 120.
     */
    private void updateListPadding(){

        // Can run from delayed runnables after the fragment has detached, hence the activity
        // check.
        if (getActivity() != null) {

            int listViewTopPadding = DisplayUtils.dpToPx(getActivity(), 60);
            int contentPadding = listViewTopPadding + DisplayUtils.dpToPx(getActivity(), 40);

            if (adapter.getItemCount() > 2){

                for (int i=1;i<(adapter.getItemCount() - 1); i++){
                    FlexibleItem item = adapter.getItem(i);

                    if (item instanceof MarketinfoOptionItem){
                        contentPadding += ((MarketinfoOptionItem)item).measureHeight(getActivity()) + 1;
                    }
                    else if (item instanceof MarketinfoOptionHeaderItem){
                        contentPadding +=  ((MarketinfoOptionHeaderItem)item).measureHeight(getActivity());
                    }
                }
            }

            int listViewHeight = recyclerView.getHeight();
            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();

            // When the bounce state at index 2 is 3, the top bound is 0 and the bottom bound is
            // the overflow with a floor of 0.
            if (layoutManager.getBounceState(2) == 3) {
                // 锁定overscroll item

                int bottomPadding = Math.max(0, contentPadding - listViewHeight);

                layoutManager.setBounds(0, 0, 0, bottomPadding);
            }
            else {

                // Otherwise the top bound is 60dp and the bottom bound has a floor of 60dp even
                // when the content is shorter than the list.
                int bottomPadding = Math.max(listViewTopPadding, contentPadding - listViewHeight);

                layoutManager.setBounds(0, listViewTopPadding, 0, bottomPadding);
            }
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {

    }

    /**
     * The only place the input layer is hidden, so every path that hides the keyboard also closes
     * the layer.
     */
    @Override
    public void onKeyboardHidden() {
        inputLayer.setVisibility(View.GONE);
    }

    /**
     * A bounce state of 3 at any index starts a reset load. Only index 2 updates the refresh item.
     */
    @Override
    public void onIndexChanged(int index, int bouncingState, int count) {

        if (bouncingState == 3) {

            loadComments(true);
        }

        if (index == 2) {
            refreshItem.updateState(bouncingState, count);
        }
    }

    /**
     * Called by the adapter's endless scroll when the bottom is reached.
     */
    @Override
    public void onLoadMore() {
        loadComments(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketinfo_opinion, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // API 20 and up asks for window insets again; older versions ask for the system windows
        // fit.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            getView().requestApplyInsets();
        } else {
            getView().requestFitSystemWindows();
        }

        // initViews must run first, since setupRecyclerView uses the opinion that it sets.
        initViews();

        setupRecyclerView();
    }

    /**
     * Handles the back button, the rate button, taps on the input layer or cancel, and the send
     * button.
     */
    @Override
    public void onClick(View v) {

        final MyApplication myApp = (MyApplication)getActivity().getApplicationContext();

        if (v.getId() == R.id.btn_back){

            // Goes back through the navigation fragment when one is present, and does nothing
            // otherwise.
            NavigationFragment navigationFragment  = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);

            if (navigationFragment != null){
                navigationFragment.popBack(true);
            }
        }
        else if (v.getId() == R.id.ll_rate){

            inputLayer.setVisibility(View.VISIBLE);

            // Showing the keyboard is posted so it runs after the layer has become visible.
            inputEditText.post(new ShowKeyboardRunnable(inputEditText));

        }
        else if (v == inputLayer || v.getId() == R.id.btn_cancel){

            // Only hides the keyboard; the layer then closes in onKeyboardHidden.
            myApp.hideKeyboard(getActivity());

        }
        else if (v == sendButton){

            final String content = inputEditText.getText().toString();

            // Blank input is ignored. The 200 limit counts the characters of the untrimmed text,
            // so surrounding spaces count.
            if (content != null && content.trim().length() > 0) {
                if (content.length() > 200) {
                    Toast.makeText(getActivity(), "评论内容不得超过200汉字！", Toast.LENGTH_SHORT).show();
                }
                else {

                    // Offline, or while a loading dialog is showing, the tap does nothing.
                    if (NetworkUtil.isNetworkAvailable(getActivity())
                            && !LoadingDialogFragment.isLoadingShowing(getActivity())) {

                        LoadingDialogFragment.showLoading(getActivity());

                        String deviceToken;

                        DeviceToken deviceTokenObj = DeviceToken.load();

                        deviceToken = deviceTokenObj == null ? "":deviceTokenObj.deviceToken;

                        HttpTask sendCommentTask = new HttpTask(){

                            @Override
                            protected void onPostExecute(HttpTask.HttpResponse o) {
                                handleResponse(o);
                            }

                            private void handleResponse(HttpResponse httpResponse) {

                                if (getActivity() != null) {
                                    // Stays 0 for an empty body, an unparsable body or a missing
                                    // result key, and 0 is reported as failure.
                                    int result = 0;

                                    if (httpResponse.body != null && httpResponse.body.length() > 0) {
                                        try {
                                            JSONObject resultJson = JSON.parseObject(httpResponse.body);
                                            result = resultJson.getIntValue("result");
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    // Dismissed only after parsing, before the success or failure
                                    // toast.
                                    LoadingDialogFragment.dismissLoading(getActivity());

                                    if (result > 0) {
                                        Toast.makeText(getActivity(), "评论已发布!", Toast.LENGTH_SHORT).show();

                                        inputEditText.setText("");

                                        myApp.hideKeyboard(getActivity());

                                        // The count is raised locally by one, without asking the
                                        // server again.
                                        final int newCommentCount = opinion.getIntValue("remark_count") + 1;

                                        opinion.put("remark_count", newCommentCount);

                                        // Scrolls up by the current offset plus 40dp; for example,
                                        // an offset of 500 at density 2 scrolls by -580.
                                        int offsetY = ((BounceHost)recyclerView.getLayoutManager()).getOffsetY();

                                        recyclerView.scrollBy(0,-offsetY - DisplayUtils.dpToPx(getActivity(), 40));

                                    } else {
                                        Toast.makeText(getActivity(), "发布失败!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        };

                        String requestUrl = myApp.getApiBaseUrl() + "api/MarketInfo/SendComment";

                        HashMap<String,String> params = new HashMap<String,String>();

                        try {

                            params.put("member_id",Long.toString(myApp.member.memberId));
                            // Sends the opinion's article_id as marketinfo_id and its id as
                            // reference_id.
                            params.put("marketinfo_id",Long.toString(opinion.getLong("article_id").longValue()));
                            params.put("reference_id",Integer.toString(opinion.getIntValue("id")));
                            // URL-encodes the content as UTF-8 before it goes into the params; the
                            // catch below also covers the encoding exception.
                            params.put("content",URLEncoder.encode(content,"utf-8"));
                            params.put("device_type","1");
                            params.put("device_token",deviceToken);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // Sent as GET, like the detail request.
                        HttpTask.HttpRequest request = new HttpTask.HttpRequest(requestUrl,params)
                                .setPost(false)
                                .setUserAgent(DeviceInfo.describeDevice());

                        sendCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
                    }
                }
            }
        }
    }

    /**
     * Enables send only when the text has a non-blank character, so input made only of spaces
     * cannot be sent.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        String content = editable.toString();

        if (content == null || content.trim().length() <= 0){

            sendButton.setEnabled(false);
        }
        else {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }
}
