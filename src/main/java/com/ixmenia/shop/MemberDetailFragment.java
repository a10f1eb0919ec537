/*
 * Shows one member's shop as a single RecyclerView whose first two items are a banner and a
 * section header, followed by rows for the active tab: trade leads, products, or one of two
 * bulletin types. onActivityCreated reads the member from the arguments, builds the adapter and
 * bounce layout manager, then calls switchTab(0); each tab switch drops every row after the header
 * and starts an initial load. The three loaders share one pattern: they send the ids already shown
 * as exclude_ids, run an HttpTask on the thread pool, and on the main thread either append the
 * parsed rows 200 ms later or hand them to the adapter's load-more completion. The bounce layout
 * manager needs explicit scroll bounds, so updateListHeight and getVerticalOffset both rebuild the
 * content height from the same fixed per-tab row heights, and a layout change must be mirrored in
 * both. The header's back, search, category and more buttons pop this screen or push other
 * fragments through the activity's NavigationFragment.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinItem;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.message.ChatFragment;
import com.ixmenia.popup.ActionPopupWindow;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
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
import java.util.Map;

/**
 * Registered in initViews as the click listener for the back, search, category and more views, so
 * onClick dispatches on the clicked view's id.
 */
public class MemberDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Active tab: 0 trade leads, 1 products, 2 and 3 bulletins of types 1 and 2. It stays -1 until
     * initViews calls switchTab(0). Response handlers compare against it to drop results for a tab
     * the user has left, and the height and offset code pick row sizes from it, treating any value
     * other than 0 or 1 as a one-per-row bulletin list.
     */
    public int tabType = -1;

    /**
     * Shop being shown, read from the "member" argument in initViews; its memberId goes into every
     * request and into the tags of the chat and review fragments, so each shop gets its own
     * instances.
     */
    public CompanyProfile member;
    private RelativeLayout headerLayout;
    private RecyclerView recyclerView;
    /**
     * Position 0 is always the banner and position 1 the section header; everything from position
     * 2 on belongs to the current tab, which is why switchTab, the response handlers and
     * updateListHeight all skip or subtract those two.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Built by initMoreMenu after initViews; onClick expects it to exist whenever the more button
     * is tapped.
     */
    private ActionPopupWindow moreMenu = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_member_detail, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews must run first because it sets member and adapter, which the menu listeners
        // read later. If the member argument is missing, initViews finishes the activity and
        // returns early, and initMoreMenu still runs afterwards.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initMoreMenu();
    }

    @Override
    public void onClick(View view) {
        // Looked up on each click from the activity's fragment manager; every navigation branch
        // below goes through it.
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);

        if (view.getId() == R.id.btn_back) {
            if (navigationFragment != null)
                navigationFragment.popBack(true);
        } else if (view.getId() == R.id.ll_search || view.getId() == R.id.ll_category) {
            // Search and category open the same search screen. The category filter is derived from
            // the current tab, so opening it from a bulletin tab preselects that bulletin kind
            // instead of all categories.
            Bundle bundle = new Bundle();
            bundle.putSerializable("member", this.member);
            bundle.putSerializable("category", createCategoryFilter());
            bundle.putStringArrayList("keywords", null);

            FragmentManager fragmentManager = navigationFragment.getCurrentManager();
            String tag = ShopSearchFragment2.class.getName();
            // One search fragment is kept per tag in the navigation fragment's current manager. An
            // existing one receives the new bundle through updateArguments, since
            // android.app.Fragment.setArguments throws once a fragment is already active.
            ShopSearchFragment2 searchFragment = (ShopSearchFragment2) fragmentManager.findFragmentByTag(tag);
            if (searchFragment == null) {
                searchFragment = new ShopSearchFragment2();
                searchFragment.setArguments(bundle);
            } else
                searchFragment.updateArguments(bundle);
            navigationFragment.pushFragment(searchFragment, tag, true);
        } else if (view.getId() == R.id.fl_more) {
            // Toggles the popup. It is anchored to the fragment root at the top-right corner, 8 dp
            // in from the edge and pushed down by the header's measured height, so it opens just
            // under the header bar.
            if (moreMenu.isShowing())
                moreMenu.dismiss();
            else
                moreMenu.showAtLocation(getView(), Gravity.TOP | Gravity.RIGHT, DisplayUtils.dpToPx(getActivity(), 8.0f), headerLayout.getHeight());
        }
    }

    private void initMoreMenu() {
        // Two actions, contacting the shop owner and shop reviews, each push a fragment tagged
        // with the class name plus the shop's memberId, so later taps reuse that shop's instance.
        List<ActionPopupWindow.ActionItem> popItems = new ArrayList<ActionPopupWindow.ActionItem>(2);
        popItems.add(new ActionPopupWindow.ActionItem(R.drawable.shop_detail_message, "联系店主", new ActionPopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(View anchor, int position) {
                MyApplication application = (MyApplication) getActivity().getApplicationContext();
                // Chatting with one's own shop is refused with a toast; the logged-in member
                // stored on the application object is the comparison point.
                if (member.memberId != application.member.memberId) {
                    NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                    FragmentManager fragmentManager = navigationFragment.getCurrentManager();
                    String tag = ChatFragment.class.getName() + member.memberId;
                    ChatFragment chatFragment = (ChatFragment) fragmentManager.findFragmentByTag(tag);
                    // An existing chat fragment for this member is pushed as is, keeping the
                    // arguments it was created with; only a newly created one gets the member
                    // under "chater".
                    if (chatFragment == null) {
                        chatFragment = new ChatFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("chater", member);
                        chatFragment.setArguments(bundle);
                    }
                    navigationFragment.pushFragment(chatFragment, tag, true);
                } else {
                    Toast.makeText(application, "操作非法, 该店铺为当前用户的店铺！", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        popItems.add(new ActionPopupWindow.ActionItem(R.drawable.shop_detail_rate, "店铺点评", new ActionPopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(View anchor, int position) {
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);

                FragmentManager fragmentManager = navigationFragment.getCurrentManager();
                String tag = ShopHonourFragment.class.getName() + member.memberId;
                // Same lookup-or-create pattern as the chat action, but there is no own-shop
                // check, so the review screen opens for any shop, including the viewer's own.
                ShopHonourFragment fragment = (ShopHonourFragment) fragmentManager.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new ShopHonourFragment();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("member", member);
                    fragment.setArguments(bundle);
                }
                navigationFragment.pushFragment(fragment, tag, true);
            }
        }));

        // Ripple built from the light primary and dark primary colours and passed to the popup
        // along with a 115 dp size and white. The popup is created once here and reused for every
        // tap on the more button.
        Drawable highlighted = DrawableUtils.createRipple(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary_light),
                ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark_light), 0);
        moreMenu = new ActionPopupWindow(getActivity(), popItems, 0, DisplayUtils.dpToPx(getActivity(), 115.0f),
                ContextCompat.getColor(getActivity(), R.color.colorPrimary_light), Color.WHITE, highlighted);
    }

    /**
     * Builds the filter object handed to the search screen. Tab 2 maps to id -1 and tab 3 to id
     * -2, each with its bulletin label; trade leads, products and the initial -1 all fall into id
     * 0 labelled as all categories.
     */
    private JSONObject createCategoryFilter() {
        JSONObject category = new JSONObject();

        if (tabType == 2) {
            category.put("id", Integer.valueOf(-1));
            category.put("text", "店铺公告");
        } else if (tabType == 3) {
            category.put("id", Integer.valueOf(-2));
            category.put("text", "招标信息");
        } else {
            category.put("id", Integer.valueOf(0));
            category.put("text", "所有分类");
        }

        return category;
    }

    /**
     * tabType is set before anything else so that responses still in flight for the old tab fail
     * their tab checks and are discarded. A value outside 0 to 3 only changes tabType and leaves
     * the current rows in place.
     */
    public void switchTab(int tab) {
        this.tabType = tab;
        switch (this.tabType) {
            case 0:
                // Removes every row after the banner and header: starting at position 2 over
                // itemCount - 2 items, so an adapter holding 22 items loses 20. The bounds are
                // then shrunk before the initial load for the new tab starts.
                adapter.removeRange(2, adapter.getItemCount() - 2);
                updateListHeight();
                loadTradeleads(true);
                break;
            case 1:
                adapter.removeRange(2, adapter.getItemCount() - 2);
                updateListHeight();
                loadProducts(true);
                break;
            case 2:
                adapter.removeRange(2, adapter.getItemCount() - 2);
                updateListHeight();
                loadBulletins(true, 1);
                break;
            case 3:
                adapter.removeRange(2, adapter.getItemCount() - 2);
                updateListHeight();
                loadBulletins(true, 2);
                break;
        }
    }

    /**
     * Loads this shop's trade leads, 20 per request. With initLoad true it shows the loading
     * dialog and excludes nothing; otherwise it is a load-more request that excludes the ids
     * already listed. Without a network it returns silently, so no dialog is shown or dismissed.
     */
    private void loadTradeleads(final boolean initLoad) {
        final MyApplication application = (MyApplication) getActivity().getApplicationContext();
        if (!NetworkUtil.isNetworkAvailable(getActivity()))
            return;

        if (initLoad)
            LoadingDialogFragment.showLoading(getActivity());

        // Comma-separated ids of the trade lead rows already in the adapter; ids 4, 9 and 12 give
        // "4,9,12" once the trailing comma is cut. With no such rows it falls back to "0", the
        // same value an initial load sends.
        String recentIds = "";
        if (initLoad)
            recentIds = "0";
        else if (adapter.getItemCount() > 0) {
            for (FlexibleItem item : adapter.getCurrentItems()) {
                if (item instanceof ShopDetailTradeleadItem)
                    recentIds += String.format("%d,", ((ShopDetailTradeleadItem) item).tradelead.getIntValue("id"));
            }
            if (recentIds.length() > 0)
                recentIds = recentIds.substring(0, recentIds.length() - 1);
            else
                recentIds = "0";
        }

        // Loaded once on the calling thread; a missing token is sent as an empty string.
        DeviceToken deviceToken = DeviceToken.load();

        HttpTask httpTask = new HttpTask() {
            @Override
            protected void onPostExecute(HttpResponse httpResponse) {
                onResponse(httpResponse);
            }

            protected void onResponse(HttpResponse httpResponse) {
                final Activity context = getActivity();
                // Dropped when the fragment is detached or when the user switched away from the
                // trade lead tab while the request ran.
                if (context == null || tabType != 0)
                    return;

                // Each new row is constructed with the section header at position 1.
                MemberDetailSectionHeaderItem headerItem = (MemberDetailSectionHeaderItem) adapter.getItem(1);
                final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                // Reads back the initLoad value that the request put under "flag" in its userData,
                // so the handler knows whether this was a first page or a load-more.
                boolean initialized = httpResponse.headers.getBoolean("flag");

                if (httpResponse.body != null && httpResponse.body.length() > 0) {
                    JSONArray datas = JSON.parseArray(httpResponse.body);
                    if (datas != null && datas.size() > 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            JSONObject joItem = datas.getJSONObject(i);
                            items.add(new ShopDetailTradeleadItem(headerItem, joItem));
                        }
                    }
                }

                // First page: the dialog closes immediately, and non-empty results are appended
                // after the header 200 ms later. An empty first page leaves only the banner and
                // header.
                if (initialized) {
                    LoadingDialogFragment.dismissLoading(context);
                    if (items != null && items.size() > 0) {
                        // Both branches defer the adapter change by 200 ms and recompute the
                        // height after it, because the scroll bounds depend on the final item
                        // count.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.addItems(adapter.getItemCount(), items);
                                updateListHeight();
                            }
                        }, 200);
                    }
                } else {
                    // Load-more: the adapter is told the page finished even when items is empty,
                    // while the height is recomputed only when rows were actually added.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.onLoadMoreComplete(items);
                            if (items != null && items.size() > 0) {
                                updateListHeight();
                            }
                        }
                    }, 200);
                }
            }
        };

        // Coordinates come from the "login" preferences. The defaults -181 and -91 lie just
        // outside the valid longitude and latitude ranges, so they mark that no location is
        // stored.
        SharedPreferences sharedPreferences = application.getSharedPreferences("login", Context.MODE_PRIVATE);
        float longitude = sharedPreferences.getFloat("longitude", -181);
        float latitude = sharedPreferences.getFloat("latitude", -91);

        // Every filter field is sent as empty or "0"; only the viewer, the shop, the coordinates,
        // the page size, the excluded ids and the device fields vary between calls.
        String url = application.getApiBaseUrl() + "api/TradeLead/GetTradeleads";
        Map<String, String> paramMap = new HashMap<String, String>();
        try {
            paramMap.put("cur_member_id", Long.toString(application.member.memberId));
            paramMap.put("member_id", Long.toString(member.memberId));
            paramMap.put("keyword", "");
            paramMap.put("category_id", "0");
            paramMap.put("area_id", "0");
            paramMap.put("distance", "0");
            paramMap.put("lower_price", "0");
            paramMap.put("high_price", "0");
            paramMap.put("type", "0");
            paramMap.put("deliver_mode", "0");
            paramMap.put("transport_mode", "0");
            paramMap.put("longitude", Float.toString(longitude));
            paramMap.put("latitude", Float.toString(latitude));
            paramMap.put("request_count", Integer.toString(20));
            paramMap.put("exclude_ids", recentIds);
            paramMap.put("device_type", "1");
            paramMap.put("device_token", (deviceToken == null) ? "" : deviceToken.deviceToken);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // userData carries the initLoad flag through the request so onResponse can read it back
        // under the same key.
        Bundle userData = new Bundle();
        userData.putBoolean("flag", initLoad);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, paramMap, userData).setUserAgent(DeviceInfo.describeDevice());
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Same flow as loadTradeleads, but for bulletins: type (1 for tab 2, 2 for tab 3) is sent to
     * the server and echoed back through userData, and no coordinates are sent.
     */
    private void loadBulletins(final boolean initLoad, final int type) {
        final MyApplication application = (MyApplication) getActivity().getApplicationContext();
        if (!NetworkUtil.isNetworkAvailable(getActivity()))
            return;

        if (initLoad)
            LoadingDialogFragment.showLoading(getActivity());

        // Excluded ids are collected from BulletinItem rows only, in the same "4,9,12" form, with
        // "0" when none are listed.
        String recentIds = "";
        if (initLoad)
            recentIds = "0";
        else if (adapter.getItemCount() > 0) {
            for (FlexibleItem item : adapter.getCurrentItems()) {
                if (item instanceof BulletinItem)
                    recentIds += String.format("%d,", ((BulletinItem) item).bulletin.getIntValue("id"));
            }
            if (recentIds.length() > 0)
                recentIds = recentIds.substring(0, recentIds.length() - 1);
            else
                recentIds = "0";
        }

        DeviceToken deviceToken = DeviceToken.load();

        HttpTask httpTask = new HttpTask() {
            @Override
            protected void onPostExecute(HttpResponse httpResponse) {
                onResponse(httpResponse);
            }

            protected void onResponse(HttpResponse httpResponse) {
                final Activity context = getActivity();
                if (context == null)
                    return;

                // Ignore responses that belong to a bulletin type other than the current tab
                int responseType = httpResponse.headers.getInt("type");
                // Tab 2 expects type 1 and tab 3 expects type 2. A type-1 response that arrives
                // after switching to tab 3 gives 1 != 2 and is dropped, as is any bulletin
                // response once tab 0 or 1 is active.
                if (responseType != tabType - 1)
                    return;

                MemberDetailSectionHeaderItem headerItem = (MemberDetailSectionHeaderItem) adapter.getItem(1);
                final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                boolean initialized = httpResponse.headers.getBoolean("flag");

                if (httpResponse.body != null && httpResponse.body.length() > 0) {
                    JSONArray datas = JSON.parseArray(httpResponse.body);
                    if (datas != null && datas.size() > 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            JSONObject joItem = datas.getJSONObject(i);
                            items.add(new BulletinItem(headerItem, joItem));
                        }
                    }
                }

                if (initialized) {
                    LoadingDialogFragment.dismissLoading(context);
                    if (items != null && items.size() > 0) {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.addItems(adapter.getItemCount(), items);
                                updateListHeight();
                            }
                        }, 200);
                    }
                } else {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.onLoadMoreComplete(items);
                            if (items != null && items.size() > 0) {
                                updateListHeight();
                            }
                        }
                    }, 200);
                }
            }
        };

        String url = application.getApiBaseUrl() + "api/Bulletin/GetBulletins";
        Map<String, String> paramMap = new HashMap<String, String>();
        try {
            paramMap.put("cur_member_id", Long.toString(application.member.memberId));
            paramMap.put("member_id", Long.toString(member.memberId));
            paramMap.put("keyword", "");
            paramMap.put("type", Integer.toString(type));
            paramMap.put("request_count", Integer.toString(20));
            paramMap.put("exclude_ids", recentIds);
            paramMap.put("device_type", "1");
            paramMap.put("device_token", (deviceToken == null) ? "" : deviceToken.deviceToken);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Bundle userData = new Bundle();
        userData.putBoolean("flag", initLoad);
        // Sent alongside the flag so the handler can tell which bulletin tab a response belongs
        // to; tabType alone could not separate tabs 2 and 3.
        userData.putInt("type", type);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, paramMap, userData).setUserAgent(DeviceInfo.describeDevice());
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Products follow the loadTradeleads flow against the product endpoint and are guarded by
     * tabType 1; unlike the other two loaders, this one sends no cur_member_id.
     */
    private void loadProducts(final boolean initLoad) {
        final MyApplication application = (MyApplication) getActivity().getApplicationContext();
        if (!NetworkUtil.isNetworkAvailable(getActivity()))
            return;

        if (initLoad)
            LoadingDialogFragment.showLoading(getActivity());

        String recentIds = "";
        if (initLoad)
            recentIds = "0";
        else if (adapter.getItemCount() > 0) {
            for (FlexibleItem item : adapter.getCurrentItems()) {
                if (item instanceof ShopDetailProductItem) {
                    recentIds += String.format("%d,", ((ShopDetailProductItem) item).product.getIntValue("id"));
                }
            }
            if (recentIds.length() > 0)
                recentIds = recentIds.substring(0, recentIds.length() - 1);
            else
                recentIds = "0";
        }

        DeviceToken deviceToken = DeviceToken.load();

        HttpTask httpTask = new HttpTask() {
            @Override
            protected void onPostExecute(HttpResponse httpResponse) {
                onResponse(httpResponse);
            }

            protected void onResponse(HttpResponse httpResponse) {
                final Activity context = getActivity();
                // Dropped when the fragment is detached or the product tab is no longer active.
                if (context == null || tabType != 1)
                    return;

                MemberDetailSectionHeaderItem headerItem = (MemberDetailSectionHeaderItem) adapter.getItem(1);
                final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                boolean initialized = httpResponse.headers.getBoolean("flag");

                if (httpResponse.body != null && httpResponse.body.length() > 0) {
                    JSONArray datas = JSON.parseArray(httpResponse.body);
                    if (datas != null && datas.size() > 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            JSONObject joItem = datas.getJSONObject(i);
                            items.add(new ShopDetailProductItem(headerItem, joItem));
                        }
                    }
                }

                if (initialized) {
                    LoadingDialogFragment.dismissLoading(context);
                    if (items != null && items.size() > 0) {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.addItems(adapter.getItemCount(), items);
                                updateListHeight();
                            }
                        }, 200);
                    }
                } else {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.onLoadMoreComplete(items);
                            if (items != null && items.size() > 0) {
                                updateListHeight();
                            }
                        }
                    }, 200);
                }
            }
        };

        SharedPreferences sharedPreferences = application.getSharedPreferences("login", Context.MODE_PRIVATE);
        float longitude = sharedPreferences.getFloat("longitude", -181);
        float latitude = sharedPreferences.getFloat("latitude", -91);

        String url = application.getApiBaseUrl() + "api/SaleProduct/GetProducts";
        Map<String, String> paramMap = new HashMap<String, String>();
        try {
            paramMap.put("member_id", Long.toString(member.memberId));
            paramMap.put("keyword", "");
            paramMap.put("category_id", "0");
            paramMap.put("area_id", "0");
            paramMap.put("distance", "0");
            paramMap.put("lower_price", "0");
            paramMap.put("high_price", "0");
            paramMap.put("longitude", Float.toString(longitude));
            paramMap.put("latitude", Float.toString(latitude));
            paramMap.put("request_count", Integer.toString(20));
            paramMap.put("exclude_ids", recentIds);
            paramMap.put("device_type", "1");
            paramMap.put("device_token", (deviceToken == null) ? "" : deviceToken.deviceToken);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Bundle userData = new Bundle();
        userData.putBoolean("flag", initLoad);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, paramMap, userData).setUserAgent(DeviceInfo.describeDevice());
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Recomputes the scrollable content height (banner + section header + item rows) for the bounce layout
    private void updateListHeight() {
        // Runnables posted 200 ms after a response can run after the user has left this screen.
        if (getActivity() == null)
            return;

        // 173 dp is the banner's 115 dp plus the section header's 58 dp, the same two heights
        // getVerticalOffset uses.
        int listHeight = DisplayUtils.dpToPx(getActivity(), 173.0f), rows, rowHeight;

        if (tabType == 0) {
            // Trade leads are two per row, rounded up: 5 leads give 5 / 2 = 2 rows plus one for
            // the remainder, so 3 rows of 200 dp.
            rows = (adapter.getItemCount() - 2) / 2;
            if ((adapter.getItemCount() - 2) % 2 != 0)
                rows++;
            rowHeight = DisplayUtils.dpToPx(getActivity(), 200.0f);
            listHeight += rowHeight * rows;
        } else if (tabType == 1) {
            // Products are three per row: 7 products give 2 full rows plus one partial row, so 3 ×
            // 168 dp are added to the 173 dp base, followed by the 8 dp bottom gap.
            rows = (adapter.getItemCount() - 2) / 3;
            if ((adapter.getItemCount() - 2) % 3 != 0)
                rows++;
            rowHeight = DisplayUtils.dpToPx(getActivity(), 168.0f);
            listHeight += rowHeight * rows;
        } else {
            // Every other tabType is treated as bulletins, one per row, each 96 dp plus one pixel.
            rows = adapter.getItemCount() - 2;
            rowHeight = DisplayUtils.dpToPx(getActivity(), 96.0f) + 1;
            listHeight += rowHeight * rows;
        }

        // The extra 8 dp of bottom spacing is added only when at least one row exists.
        if (rows > 0) {
            listHeight += DisplayUtils.dpToPx(getActivity(), 8.0f);
        }

        BounceGridLayoutManager layoutManager = (BounceGridLayoutManager) recyclerView.getLayoutManager();
        // The bottom bound is how far the content reaches past the visible height, and content
        // shorter than the RecyclerView gives 0. getHeight() is 0 before the first layout, which
        // is why initViews also calls this from a global layout listener.
        layoutManager.setBounds(0, 0, 0, Math.max(0, listHeight - recyclerView.getHeight()));
    }

    /**
     * Initial adapter content: the banner and the section header, the two fixed items that every
     * other method assumes sit at positions 0 and 1.
     */
    private List<FlexibleItem> createItems() {
        final List<FlexibleItem> items = new ArrayList<FlexibleItem>();

        MemberDetailBannerItem bannerItem = new MemberDetailBannerItem(this);
        items.add(bannerItem);

        MemberDetailSectionHeaderItem headerItem = new MemberDetailSectionHeaderItem(this);
        headerItem.setEnabled(false);
        items.add(headerItem);

        return items;
    }

    private void initViews() {
        // Without a member nothing can be loaded or shown, so the hosting activity is finished
        // instead.
        member = (CompanyProfile) getArguments().getSerializable("member");
        if (member == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From KitKat on, the header is made taller by the status bar height; the popup's vertical
        // offset in onClick reads the header's height and so follows this change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerLayout.setLayoutParams(layoutParams);
        }

        ((Button) headerLayout.findViewById(R.id.btn_back)).setOnClickListener(this);

        LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.ll_search);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
        // Gives the search field a 16 dp rounded background in translucent white.
        searchLayout.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 16), backgroundColor));
        searchLayout.setOnClickListener(this);

        ((LinearLayout) getView().findViewById(R.id.ll_category)).setOnClickListener(this);
        ((FrameLayout) getView().findViewById(R.id.fl_more)).setOnClickListener(this);

        ImageView imageView = (ImageView) getView().findViewById(R.id.iv_search);
        Drawable skinDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
        // SRC_IN keeps each icon's shape and fills it with the given colour; the search icon is
        // tinted translucent white, while category and more are pure white.
        skinDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(skinDrawable);

        imageView = (ImageView) getView().findViewById(R.id.iv_category);
        skinDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_category);
        skinDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(skinDrawable);

        imageView = (ImageView) getView().findViewById(R.id.iv_more);
        skinDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_more);
        skinDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(skinDrawable);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<FlexibleItem>(createItems(), null, true);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);
        int spacing = DisplayUtils.dpToPx(getActivity(), 8.0f);
        // Spacing is keyed by item layout: trade lead and product cells get 8 dp on all four
        // values, bulletin rows get 0, 1 px, 0 and 8 dp.
        DividerBuilder dividerBuilder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.shop_detail_tradelead_item, spacing, spacing, spacing, spacing)
                .addItemViewType(R.layout.shop_detail_product_item, spacing, spacing, spacing, spacing)
                .addItemViewType(R.layout.bulletin_item, 0, 1, 0, spacing)
                .withEdge(true);
        recyclerView.addItemDecoration(dividerBuilder);

        // Change animations are turned off right after this, so notifyItemChanged(0) on the banner
        // redraws it in place without a crossfade.
        adapter.setMode(2)
                .setSelectable(true)
                .setStickyHeaders(true)
                .setAutoScroll(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The grid has 6 spans and each item reports its own width through getSpanSize(6,
        // position); 6 divides evenly into the 2 trade leads, 3 products and 1 bulletin per row
        // that the height code assumes.
        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItem(position).getSpanSize(6, position);
            }
        });
        layoutManager.setOffsetProvider(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // The horizontal offset is not computed; it returns the same Integer.MIN_VALUE
                // that getVerticalOffset returns when it has no view to measure.
                return Integer.MIN_VALUE;
            }

            // Vertical scroll offset derived from the first visible item and the fixed item heights
            @Override
            public int getVerticalOffset() {
                // Stays Integer.MIN_VALUE while there are no items or no first visible view.
                int canScrollY = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    View view = null;
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION)
                        view = layoutManager.findViewByPosition(position);
                    if (view != null) {
                        int top = layoutManager.getDecoratedTop(view);
                        int bannerHeight = DisplayUtils.dpToPx(getActivity(), 115.0f);
                        int headerHeight = DisplayUtils.dpToPx(getActivity(), 58.0f);
                        // Example: on the trade lead tab with position 5 first visible and its top
                        // at -40 px, (5 - 2) / 2 = 1 full row lies above it, so the result is
                        // banner + header + 40 px + one 200 dp row.
                        int rowHeight, perRow;
                        if (tabType == 0) {
                            rowHeight = DisplayUtils.dpToPx(getActivity(), 200.0f);
                            perRow = 2;
                        } else if (tabType == 1) {
                            rowHeight = DisplayUtils.dpToPx(getActivity(), 168.0f);
                            perRow = 3;
                        } else {
                            rowHeight = DisplayUtils.dpToPx(getActivity(), 96.0f) + 1;
                            perRow = 1;
                        }

                        // These heights must match updateListHeight. Position 0 is the banner and
                        // position 1 the header, and each full row of later positions adds one
                        // rowHeight. The + 0.5f rounds before the cast truncates.
                        if (position == 0)
                            canScrollY = (int) (-top + 0.5f);
                        else if (position == 1)
                            canScrollY = (int) (bannerHeight - top + 0.5f);
                        else
                            canScrollY = (int) (bannerHeight + headerHeight - top + 0.5f) + rowHeight * ((position - 2) / perRow);
                    }
                }
                return canScrollY;
            }
        });
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener fires only once; by then the RecyclerView has a
                // real height for updateListHeight's bounds.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateListHeight();
            }
        });

        final MyApplication application = (MyApplication) getActivity().getApplicationContext();
        // Passes this shop's memberId, narrowed to int, to the application's
        // createMembershipAction together with fixed codes and a label.
        application.createMembershipAction("", 4, 1, 0, (int) member.memberId,
                0, 0, "店铺信息", null, null, null);

        DeviceToken deviceToken = DeviceToken.load();
        // Fetches the full profile into member asynchronously. Whether or not it succeeds, the
        // banner at position 0 is redrawn to show whatever member now holds.
        member.loadDetail(new CompanyProfile.ProfileCallback() {
            @Override
            public void onResult(boolean succeed) {
                adapter.notifyItemChanged(0);
            }
        }, application.getWebBaseUrl(), application.member.memberId,
                (deviceToken == null) ? "" : deviceToken.deviceToken);

        // Starts on the trade lead tab; this first moves tabType off -1 and issues the first
        // request.
        switchTab(0);
    }
}
