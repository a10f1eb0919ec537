/*
 * Builds the home screen: a header bar with a search box laid over a RecyclerView that uses
 * FlexibleAdapter items and a BounceLinearLayoutManager for scrolling. onActivityCreated runs
 * setupViews, which builds the adapter, the bounce offset and limit logic and the header fade,
 * then calls refreshData. The banner timer starts only after that, because its task reads
 * recyclerView. refreshData fills item 0 from local history and starts three HTTP loads on the
 * thread pool, whose results update fixed adapter positions (0, 2 and everything from 8 on).
 * Scroll offset and bounds come from hard-coded row heights that must match the item layouts.
 */
package com.ixmenia.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.ActionFooterItem;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.search.SearchActivity;
import com.ixmenia.tradelead.InterestedFragment;
import com.ixmenia.tradelead.MyPublishFragment;
import com.ixmenia.tradelead.TradeleadItem;
import com.solbetec.data.HttpTask;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the click listener for the search box and handles the tv_common_action_footer
 * click id.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RelativeLayout headerLayout = null;
    /**
     * Several methods cast the items at fixed indexes of this adapter, so the order set up by
     * buildItems and loadInterestings has to be kept.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Null until startBannerTimer runs and again after onDestroy; the null check there keeps the
     * single bannerTask from being scheduled twice, which Timer rejects with an exception.
     */
    Timer bannerTimer = null;
    TimerTask bannerTask = new TimerTask() {
        @Override
        public void run() {
            // Timer ticks arrive on the timer's own thread, so the view work is posted to the UI
            // thread.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Only rows on screen have holders; if position 0 or 2 is scrolled away or
                    // holds another holder type, the instanceof checks skip it.
                    final RecyclerView.ViewHolder h0 = recyclerView.findViewHolderForAdapterPosition(0);
                    if (h0 != null && h0 instanceof ADVHeaderItem.ViewHolder)
                        ((ADVHeaderItem.ViewHolder)h0).scrollToNext();
                    final RecyclerView.ViewHolder h2 = recyclerView.findViewHolderForAdapterPosition(2);
                    if (h2 != null && h2 instanceof IndexDataItem.ViewHolder)
                        ((IndexDataItem.ViewHolder)h2).autoScroll();
                }
            });
        }
    };

    private void startBannerTimer() {
        if (bannerTimer == null) {
            bannerTimer = new Timer(false);
            // First tick after 5 s, then one every 5 s; the timer thread is non-daemon and keeps
            // running until onDestroy cancels it.
            bannerTimer.schedule(bannerTask, 5000, 5000);
        }
    }

    private void setupViews() {
        // header
        headerLayout = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // From API 19 the header's layout height is increased by the status bar height.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerLayout.setLayoutParams(layoutParams);
        }

        // search
        RelativeLayout rl = (RelativeLayout)headerLayout.findViewById(R.id.rl_search);
        // Gives the search box a white rounded-rectangle background with 6 dp corners.
        rl.setBackground(DrawableUtils.createRoundRect((float)DisplayUtils.dpToPx(getActivity(), 6), 0xffffffff));
        rl.setOnClickListener(this);

        // recycler view
        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        // Items are built once here; loadInterestings later replaces the tail of this list.
        adapter = new FlexibleAdapter<FlexibleItem>(buildItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(true);
        adapter.setDisplayHeadersAtStartUp(true);
        // Each listed row layout gets its own divider values: 10 dp for section headers and the
        // index row, 1 px for the other row types.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_section_header, 0, DisplayUtils.dpToPx(getActivity(), 10), 0, 0)
                .addItemViewType(R.layout.home_index_data_item, 0, DisplayUtils.dpToPx(getActivity(), 10), 0, 0)
                .addItemViewType(R.layout.home_module_item, 0, 1, 0, 0)
                .addItemViewType(R.layout.common_action_footer, 0, 1, 0, 0)
                .addItemViewType(R.layout.tradelead_item, 0, 1, 0, 0)
                .addItemViewType(R.layout.home_services_item, 0, 1, 0, 0)
                .withEdge(false);
        // After the decoration is added, change animations are switched off so that
        // notifyItemChanged calls from the loaders redraw rows in place instead of cross-fading
        // them.
        recyclerView.addItemDecoration(builder);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);


        // bounce layout
        final BounceLinearLayoutManager bounceLayoutManager = new BounceLinearLayoutManager(recyclerView);
        // The layout manager asks this provider for the current scroll offset, which is rebuilt
        // from fixed row heights rather than tracked step by step.
        bounceLayoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                // Horizontal offset is not tracked; this is the same value getVerticalOffset
                // returns when it cannot compute one.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int offset = Integer.MIN_VALUE;

                if (bounceLayoutManager.getItemCount() > 0) {
                    View child = null;
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out, and then
                    // the MIN_VALUE result is kept.
                    int position = bounceLayoutManager.findFirstVisibleItemPosition();
                    if (position != -1)
                        child = bounceLayoutManager.findViewByPosition(position);

                    if (child != null) {
                        // offset = heights of all rows above the first visible one, minus its top
                        int top = bounceLayoutManager.getDecoratedTop(child);
                        // These heights repeat the ones summed in updateBounceLimit; both places
                        // must change together with the row layouts.
                        int headerHeight = ((ADVHeaderItem)adapter.getItem(0)).getHeaderHeight(getActivity());
                        int indexHeight = DisplayUtils.dpToPx(getActivity(), 140 + 16) + 1;
                        int marketHeight = DisplayUtils.dpToPx(getActivity(), 48 * 2 + 40);
                        int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 40);
                        int servicesHeight = DisplayUtils.dpToPx(getActivity(), 48) + 1;
                        int interestedFooterHeight = DisplayUtils.dpToPx(getActivity(), 50);
                        int interestedHeight = DisplayUtils.dpToPx(getActivity(), 90) + 1;

                        // Positions 4 to 8 count service rows after one section header, and
                        // positions from 9 count interested rows after the footer; for example,
                        // position 6 with top −20 gives header + index + market + section + 2
                        // service heights + 20.
                        if (position == 0)
                            offset = 0 - top;
                        else if (position == 1)
                            offset = headerHeight - top;
                        else if (position == 2)
                            offset = headerHeight + indexHeight - top;
                        else if (position == 3)
                            offset = headerHeight + indexHeight + marketHeight - top;
                        else if (position < 9)
                            offset = headerHeight + indexHeight + marketHeight + sectionHeaderHeight + servicesHeight * (position - 4) - top;
                        else
                            offset = headerHeight + indexHeight + marketHeight + sectionHeaderHeight + servicesHeight * 4 + interestedFooterHeight + interestedHeight * (position - 9) - top;
                    }
                }

                return offset;
            }
        });
        // Runs once after the first layout, when recyclerView.getHeight() is known; removing the
        // listener first stops it from firing on every later layout pass.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceLimit();
            }
        });


        // setup scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // update header transparency
                if (getActivity() != null) {

                    // Scroll callbacks can arrive after the fragment is detached, hence the
                    // activity check above; sh is half the screen width, taken with integer
                    // division, so 1081 px gives 540.
                    float sh = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
                    float thh = (float) headerLayout.getHeight();
                    BounceHost host = (BounceHost)recyclerView.getLayoutManager();
                    // The header is transparent until the offset reaches sh − thh and opaque past
                    // sh, fading linearly in between; for example, sh 540, thh 200 and offset 440
                    // give alpha 0.5, which rounds to 128.
                    if (host.getOffsetY() < sh - thh)
                        headerLayout.setBackgroundColor(Color.argb(0, 48, 63, 159));
                    else if (host.getOffsetY() > sh)
                        headerLayout.setBackgroundColor(Color.argb(255, 48, 63, 159));
                    else {
                        float alpha = (host.getOffsetY() - sh + thh) / thh;
                        headerLayout.setBackgroundColor(Color.argb((int) (255 * alpha + 0.5f), 48, 63, 159));
                    }
                }
            }
        });

        // refresh data
        refreshData();
    }

    /**
     * Returns the initial rows in order: the ModuleItem wrapping the advertisement header, the
     * index item, and four ServicesItem rows that share one section header item passed into them
     * rather than added as a row.
     */
    private List<FlexibleItem> buildItems() {
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();

        // adv header
        ADVHeaderItem adv = new ADVHeaderItem();
        items.add(new ModuleItem(adv));

        // indexes
        items.add(new IndexDataItem());

        // market header
        CommonSectionHeaderItem item = new CommonSectionHeaderItem("供求分类", "", DisplayUtils.dpToPx(getActivity(), 30), 0xffffffff);

        // categories
        for (int i = 0; i < 4; i++)
            items.add(new ServicesItem(item));

        return items;
    }

    /**
     * Sums the same fixed row heights as getVerticalOffset and sets the bottom bound to how far
     * that total exceeds the view's height; for example, 3000 px of rows in an 1800 px view allows
     * 1200 px, and a shorter list clamps to 0. Does nothing once the fragment is detached.
     */
    private void updateBounceLimit() {
        if (getActivity() != null) {
            int height = ((ADVHeaderItem) adapter.getItem(0)).getHeaderHeight(getActivity());
            height += DisplayUtils.dpToPx(getActivity(), 140 + 16) + 1;
            height += DisplayUtils.dpToPx(getActivity(), 136);
            height += DisplayUtils.dpToPx(getActivity(), 40);
            height += (DisplayUtils.dpToPx(getActivity(), 48) + 1) * 4;
            // With 12 items, this adds 94 dp + 1 px (the 50 dp section header and the 44 dp footer
            // with its line) plus (12 − 10) = 2 rows of 90 dp + 1 px.
            if (adapter.getItemCount() > 9) {
                height += DisplayUtils.dpToPx(getActivity(), 94) + 1;
                height += (DisplayUtils.dpToPx(getActivity(), 90) + 1) * (adapter.getItemCount() - 10);
            }
            ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).setBounds(0, 0, 0, Math.max(0, height - recyclerView.getHeight()));
        }
    }

    /**
     * Does nothing when offline; otherwise it sends the device type and the stored device token
     * (empty when none is saved) and hands the returned JSON array to the header item.
     */
    private void loadAdvertisements() {
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String device_token = "";

            DeviceToken deviceToken = DeviceToken.load();
            if (deviceToken != null)
                device_token = deviceToken.deviceToken;

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    // Runs on the UI thread after the request; it returns early if the fragment is
                    // detached or the body is empty, so a failed request leaves the header
                    // unchanged.
                    if (getActivity() == null || response.body == null || response.body.length() <= 0)
                        return;

                    // advertisement headers
                    JSONArray advs = JSON.parseArray(response.body);
                    ((ADVHeaderItem)adapter.getItem(0)).setAds(advs);
                    // Waits 100 ms before notifying position 0; the index and interesting loads
                    // wait 200 and 400 ms.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(0);
                        }
                    }, 100);
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            String url = application.getApiBaseUrl() + "api/Advertisement/GetAdvertisements";
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // request
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            // THREAD_POOL_EXECUTOR lets this request run alongside the other two instead of
            // queuing on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Same flow as loadAdvertisements, but against the market index endpoint; the parsed array
     * goes to the item at position 2.
     */
    private void loadMarketIndex() {
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String device_token = "";

            DeviceToken deviceToken = DeviceToken.load();
            if (deviceToken != null)
                device_token = deviceToken.deviceToken;

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() == null || response.body == null || response.body.length() <= 0)
                        return;

                    // market index
                    JSONArray data = JSON.parseArray(response.body);
                    ((IndexDataItem)adapter.getItem(2)).setData(data);
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(2);
                        }
                    }, 200);
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            String url = application.getApiBaseUrl() + "api/MarketIndex/GetMarketIndexCategories";
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // request
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Requests 12 interesting trade leads for the member at the stored location, then rebuilds the
     * list tail from a section header, one TradeleadItem per result and an action footer.
     */
    private void loadInterestings() {
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            String device_token = "";

            DeviceToken deviceToken = DeviceToken.load();
            if (deviceToken != null)
                device_token = deviceToken.deviceToken;

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    if (getActivity() == null || response.body == null || response.body.length() <= 0)
                        return;

                    JSONArray datas = JSON.parseArray(response.body);
                    // A null or empty array keeps the current rows.
                    if (datas == null || datas.size() <= 0)
                        return;

                    final List<FlexibleItem> interestings = new ArrayList<FlexibleItem>();
                    CommonSectionHeaderItem item = new CommonSectionHeaderItem("猜你喜欢", "", DisplayUtils.dpToPx(getActivity(), 40), 0xffffffff);
                    interestings.add(item);

                    for (int i = 0; i < datas.size(); i++) {
                        JSONObject data = datas.getJSONObject(i);
                        interestings.add(new TradeleadItem(data));

                    }

                    // This fragment is passed to the footer; its onClick handles the
                    // tv_common_action_footer id.
                    interestings.add(new ActionFooterItem(HomeFragment.this));

                    // Drops everything from position 8 on and inserts the new rows there, so
                    // repeated refreshes replace rather than append; the bounce limit is then
                    // recomputed for the new item count.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // update datas
                            adapter.removeRange(8, adapter.getItemCount() - 8);
                            adapter.addItems(8, interestings);

                            // update limit
                            updateBounceLimit();
                        }
                    }, 400);
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }
            };

            SharedPreferences pref = application.getSharedPreferences("login", Context.MODE_PRIVATE);
            // The defaults −181 and −91 lie outside the valid longitude and latitude ranges and
            // are sent when no location has been stored.
            float longitude = pref.getFloat("longitude", -181.0F);
            float latitude = pref.getFloat("latitude", -91.0F);
            String url = application.getApiBaseUrl() + "api/TradeLead/GetInterestings";
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("member_id", Long.toString(application.member.memberId));
                params.put("longitude", Float.toString(longitude));
                params.put("latitude", Float.toString(latitude));
                params.put("request_count", "12");
                params.put("exclude_ids", "0");
                params.put("device_type", "1");
                params.put("device_token", device_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // request
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Public so the screen can be refreshed again after setup. Recent history goes into item 0
     * synchronously, then the three network loads start and may finish in any order, each touching
     * only its own positions.
     */
    public void refreshData() {
        // recent visits
        List<MemberHistory> histories = MemberHistory.queryByActionAndTypes(8, 1, "1,2,3", false);
        ((ADVHeaderItem)adapter.getItem(0)).setAdvs(histories);
        adapter.notifyItemChanged(0);

        // adv
        loadAdvertisements();

        // index
        loadMarketIndex();

        // interestings
        loadInterestings();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupViews needs getView(), which is set by now because onCreateView has returned the
        // inflated layout; the banner timer is started after it so recyclerView is assigned before
        // bannerTask first runs.
        setupViews();

        // update banner
        startBannerTimer();
    }

    @Override
    public void onClick(View view) {
        // Pushes go through the NavigationFragment's current child manager, where an existing
        // InterestedFragment is reused by its class-name tag.
        NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        FragmentManager fragmentManager = navigationFragment.getCurrentManager();

        if (view.getId() == R.id.tv_common_action_footer) {
            String tag = InterestedFragment.class.getName();
            InterestedFragment f = (InterestedFragment) fragmentManager.findFragmentByTag(tag);
            if (f == null)
                f = new InterestedFragment();
            navigationFragment.pushFragment(f, tag);
        } else if (view.getId() == R.id.rl_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            getActivity().startActivity(intent);
            // The search screen opens without an enter animation while this activity leaves with
            // activity_fixed.
            getActivity().overridePendingTransition(0, R.anim.activity_fixed);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks that would touch recyclerView after the fragment is gone;
        // purge clears cancelled tasks from the timer's queue.
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer.purge();
            bannerTimer = null;
        }
    }
}
